/*
 * Tests NovaTraceContext on its own, without a listener. It covers the span stack with inactive
 * entries, and the rule that a trace row completes only after completion is requested and no span
 * is pending. It also covers forking a branch context that shares the trace. Each test gets a
 * fresh context for req-1 and a trace row saved through the in-memory storage, and assertions read
 * that row object to see whether and how the trace completed.
 */
package kd.ai.nova.observation.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import kd.ai.nova.observation.ObservationFactory;
import kd.ai.nova.observation.trace.storage.InMemoryTraceDataStorage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The span stack, completion and branch rules that every traced run rests on. */
class NovaTraceContextTest {

    private final InMemoryTraceDataStorage storage = new InMemoryTraceDataStorage();
    private NovaTraceContext context;
    private TraceData row;

    @BeforeEach
    void setUp() {
        // The row object saved here is the one the tests inspect, so completion shows up as its
        // status and end time changing.
        ObservationFactory.setTraceStorage(storage);
        context = NovaTraceContext.create("req-1", "thread-1", "planner", "ReactAgent", new HashMap<>());
        row = TraceData.builder().internalRequestId("req-1").statusCode(StatusCode.UNSET).build();
        storage.saveTraceStart(row, context.getLogContext());
    }

    @Test
    void spanLeftInactiveUnderALaterSpanGoesWhenTheLaterOneIsPopped() {
        context.pushSpanStack("agent");
        context.pushSpanStack("node");
        context.pushSpanStack("inner");
        // node is marked inactive while inner sits above it, so it stays on the stack. Popping
        // inner then also drops node, leaving only agent.
        context.markSpanInactive("node");
        assertEquals("inner", context.peekSpanStack());

        assertEquals("inner", context.popSpanStack());
        assertEquals("agent", context.peekSpanStack());
        assertEquals(1, context.getSpanStackSize());
        context.popSpanStack();
        assertNull(context.peekSpanStack());
    }

    @Test
    void traceCompletesOnceWhenRequestedAndNoSpanIsPending() {
        // Two spans are pending, and one decrement leaves one, so nothing completes.
        context.incrementPending();
        context.incrementPending();
        context.decrementPendingAndTryComplete();
        assertEquals(StatusCode.UNSET, row.getStatusCode());

        // Completion is only requested here. One span is still pending, so the row stays UNSET
        // with end time 0 until the last decrement writes ERROR.
        context.requestComplete(StatusCode.ERROR);
        assertEquals(StatusCode.UNSET, row.getStatusCode());
        assertEquals(0, row.getEndTime());

        context.decrementPendingAndTryComplete();
        assertEquals(StatusCode.ERROR, row.getStatusCode());

        // A second request with OK and a new pending cycle leave ERROR in place, because the row
        // completes only once.
        context.requestComplete(StatusCode.OK);
        context.incrementPending();
        context.decrementPendingAndTryComplete();
        assertEquals(StatusCode.ERROR, row.getStatusCode());
    }

    @Test
    void branchSharesTheTraceButHasItsOwnStackUpToTheForkedSpan() {
        context.pushSpanStack("agent");
        context.pushSpanStack("parallel");
        context.pushSpanStack("sibling");
        // nextIndex hands out 0 here. The branch shares the counter, so it gets 1 and the parent
        // then gets 2.
        assertEquals(0, context.nextIndex());

        // Forking at parallel copies the stack up to and including that span (size 2) and drops
        // sibling, while the parent's own stack keeps sibling on top.
        NovaTraceContext branch = context.forkForBranch("parallel");
        assertEquals("parallel", branch.peekSpanStack());
        assertEquals(2, branch.getSpanStackSize());
        assertEquals(context.getTraceId(), branch.getTraceId());
        assertEquals(1, branch.nextIndex());
        assertEquals(2, context.nextIndex());

        // A pending span in the branch holds back the shared trace's completion until the branch
        // decrements it.
        branch.incrementPending();
        context.requestComplete(StatusCode.OK);
        assertEquals(StatusCode.UNSET, row.getStatusCode());
        branch.decrementPendingAndTryComplete();
        assertEquals(StatusCode.OK, row.getStatusCode());
        assertEquals("sibling", context.peekSpanStack());
    }
}
