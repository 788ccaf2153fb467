/*
 * Checks how agentmain reports retransformation failures. A transformer registered for
 * retransformation returns invalid bytes for two empty nested classes, so agentmain must throw a
 * single RuntimeException whose message names both.
 */
package demo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.Test;

public class AgentmainTest {
    static class First {
    }

    static class Second {
    }

    // Every failing class is tried and named in the one report.
    @Test
    public void reportsEachClassThatFailsToRetransform() {
        List<Class<?>> failing = List.of(First.class, Second.class);
        Instrumentation instrumentation = ByteBuddyAgent.install();
        ClassFileTransformer broken = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // A one-byte array is not a valid class file, so retransforming First or Second
                // fails, while returning null leaves every other class unchanged.
                return failing.contains(classBeingRedefined) ? new byte[] {0} : null;
            }
        };
        // Passing true makes the transformer run on retransformation, not only when a class first
        // loads.
        instrumentation.addTransformer(broken, true);
        try {
            InstrumentationDemoApplication.agentmain(null, instrumentation);
            fail("no report");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Too many exceptions:"));
            assertTrue(e.getMessage().contains("transforming class: demo.AgentmainTest$First"));
            assertTrue(e.getMessage().contains("transforming class: demo.AgentmainTest$Second"));
        } finally {
            // Removing it keeps the broken transformer from affecting later tests that share this
            // instrumentation.
            instrumentation.removeTransformer(broken);
        }
    }
}
