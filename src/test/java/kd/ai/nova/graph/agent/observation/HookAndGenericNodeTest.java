/*
 * Checks how the agent observation listener sorts nodes by id. Ids that end in one of four
 * skill-hook suffixes become SKILL spans named agent_skill_hook.<id>, and all others become GRAPH
 * spans named agent_node.<id>. Most tests drive nodes through the AgentRun helper between start()
 * and end(), then read spans back by name. One test calls the hook convention directly. The last
 * two call the listener's before and after callbacks by hand to show when a parallel branch gets a
 * forked trace context and when it stays on the agent's.
 */
package kd.ai.nova.graph.agent.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.common.KeyValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.agent.observation.hook.DefaultHookObservationConvention;
import kd.ai.nova.graph.agent.observation.hook.HookObservationContext;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.SpanData;
import kd.ai.nova.observation.trace.SpanType;
import kd.ai.nova.observation.trace.StatusCode;

import org.junit.jupiter.api.Test;

/** JOBS.md 4 and 5: skill-hook nodes, generic nodes and parallel branches. */
class HookAndGenericNodeTest {

    @Test
    void hookNodeGivesSkillSpanWithItsMetadataAsOutputAndLogsCompletion() {
        AgentRun run = new AgentRun().start();
        // The skills metadata is stored on the span as its JSON output, while the completion log
        // asserted below reports skillCount=0 for agent 'planner'.
        String log = AgentRun.captureLog(() -> run.node("travel.beforeModel", Map.of("skills", "travel")));
        run.end();

        SpanData hook = run.span("agent_skill_hook.travel.beforeModel");
        assertEquals(SpanType.SKILL, hook.getSpanType());
        assertEquals("{\"skills\":\"travel\"}", hook.getAttributes().get("output"));
        assertEquals("travel.beforeModel", hook.getAttributes().get("nova.agent.skill_hook.name"));
        assertTrue(log.contains("Agent SkillHook completed for agent 'planner', hook 'travel.beforeModel', skillCount=0"), log);
    }

    @Test
    void hookNodeWithoutMetadataIsStillClosed() {
        AgentRun run = new AgentRun().start();
        // With null metadata the span must still close with OK status and no output attribute, and
        // the whole trace must end OK.
        run.node("travel.before", null);
        run.end();

        SpanData hook = run.span("agent_skill_hook.travel.before");
        assertEquals(StatusCode.OK, hook.getStatus().getStatusCode());
        assertNull(hook.getAttributes().get("output"));
        assertEquals(StatusCode.OK, run.trace().getStatusCode());
    }

    @Test
    void onlyTheFourHookSuffixesMakeAHookNode() {
        AgentRun run = new AgentRun().start();
        // Only a dot followed by before, after, beforeModel or afterModel makes a hook. Bare
        // 'beforeModel' has no dot, and 'a.beforeTool' uses a suffix outside the four, so both
        // become GRAPH nodes named agent_node.<id>.
        for (String nodeId : List.of("a.before", "a.after", "a.beforeModel", "a.afterModel", "beforeModel", "a.beforeTool")) {
            run.node(nodeId, Map.of("skills", "travel"));
        }
        run.end();

        for (String hook : List.of("a.before", "a.after", "a.beforeModel", "a.afterModel")) {
            assertEquals(SpanType.SKILL, run.span("agent_skill_hook." + hook).getSpanType());
        }
        assertEquals(SpanType.GRAPH, run.span("agent_node.beforeModel").getSpanType());
        assertEquals(SpanType.GRAPH, run.span("agent_node.a.beforeTool").getSpanType());
    }

    @Test
    void hookConventionTagsAgentHookAndTheSkillsSetOnTheContext() {
        HookObservationContext context = HookObservationContext.builder().agentName("planner").hookName("s.before").build();
        // Skill count and names are set after build and show up only among the high-cardinality
        // tags. The low-cardinality set holds the operation, agent and hook name, and the
        // contextual name joins operation and hook with a space.
        context.setSkillCount(2);
        context.setSkillNames("travel,weather");
        DefaultHookObservationConvention convention = new DefaultHookObservationConvention();

        assertEquals("agent_skill_hook s.before", convention.getContextualName(context));
        assertEquals(KeyValues.of("nova_ai.operation.name", "agent_skill_hook", "nova.agent.name", "planner",
                "nova.agent.skill_hook.name", "s.before"), convention.getLowCardinalityKeyValues(context));
        assertEquals(KeyValues.of("nova.agent.skill_hook.skill_count", "2",
                "nova.agent.skill_hook.skill_names", "travel,weather"), convention.getHighCardinalityKeyValues(context));
    }

    @Test
    void genericNodeGivesGraphSpanAndLogsCompletion() {
        AgentRun run = new AgentRun().start();
        // With no metadata, a generic node still gets a GRAPH span that carries its id as
        // nova.agent.node.name.
        String log = AgentRun.captureLog(() -> run.node("summarize", null));
        run.end();

        SpanData node = run.span("agent_node.summarize");
        assertEquals(SpanType.GRAPH, node.getSpanType());
        assertEquals("summarize", node.getAttributes().get("nova.agent.node.name"));
        assertTrue(log.contains("Agent node completed for agent 'planner', node 'summarize'"), log);
    }

    @Test
    void parallelBranchNestsUnderTheOpenParallelNodeOnAForkedContext() {
        AgentRun run = new AgentRun().start();
        // The branch state is a copy of the run state plus _parallel_parent_node_id_, which names
        // the parallel node the branch belongs to. The run's own state lacks this key, so fanout
        // itself is a plain node.
        Map<String, Object> branchState = new HashMap<>(run.state);
        branchState.put("_parallel_parent_node_id_", "fanout");

        // Order matters here: fanout must be open before branchA starts, or the branch is not
        // forked (see the next test). The callbacks then close in reverse order, branch first.
        run.listener.before("fanout", run.state, run.config, 0L);
        run.listener.before("branchA", branchState, run.config, 0L);
        // The branch context is looked up by execution id plus node id. It is a different object
        // from the agent context but carries the same trace id.
        NovaTraceContext branchContext = AgentObservationLifecycleListener.getBranchTraceContext(run.executionId, "branchA");
        NovaTraceContext agentContext = AgentObservationLifecycleListener.getTraceContext(run.executionId);
        assertNotNull(branchContext);
        assertNotSame(agentContext, branchContext);
        assertEquals(agentContext.getTraceId(), branchContext.getTraceId());
        run.listener.after("branchA", branchState, run.config, 0L);
        run.listener.after("fanout", run.state, run.config, 0L);
        run.end();

        SpanData fanout = run.span("agent_node.fanout");
        SpanData branch = run.span("agent_node.branchA");
        // Depth counts from the agent span at 0: agent, then fanout at 1, then branchA at 2.
        assertEquals(fanout.getSpanId(), branch.getParentSpanId());
        assertEquals(2, branch.getDepth());
        assertEquals(StatusCode.OK, branch.getStatus().getStatusCode());
        assertEquals(StatusCode.OK, run.trace().getStatusCode());
        // The trace must not end before the branch span does.
        assertTrue(run.trace().getEndTime() >= branch.getEndTime());
    }

    @Test
    void branchWhoseParallelParentIsNotOpenStaysOnTheAgentContext() {
        AgentRun run = new AgentRun().start();
        // The parent id names fanout, but fanout was never opened. No branch context is made, and
        // the span hangs directly off agent.planner at depth 1.
        run.state.put("_parallel_parent_node_id_", "fanout");
        run.listener.before("branchA", run.state, run.config, 0L);
        assertNull(AgentObservationLifecycleListener.getBranchTraceContext(run.executionId, "branchA"));
        run.listener.after("branchA", run.state, run.config, 0L);
        run.end();

        SpanData branch = run.span("agent_node.branchA");
        assertEquals(run.span("agent.planner").getSpanId(), branch.getParentSpanId());
        assertEquals(1, branch.getDepth());
    }
}
