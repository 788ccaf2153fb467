/*
 * Runs the agent against a separately started application rather than inside the test JVM, so that
 * application must already be running.
 */
package demo;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;

import org.junit.Test;

public class InstrumentationDemoApplicationTests {
    // Attaches to a running "spring-boot:run" JVM and loads the agent jar into it.
    @Test
    public void test() throws IOException, AttachNotSupportedException, AgentLoadException, AgentInitializationException {
        String vmId = VirtualMachine.list().stream()
                .filter(descriptor -> descriptor.displayName().endsWith("spring-boot:run"))
                .findAny().orElseThrow().id();
        VirtualMachine vm = VirtualMachine.attach(vmId);
        try {
            vm.loadAgent("target/jdk11-demo-0.0.1-SNAPSHOT.jar.original");
        } finally {
            // Detaching in finally releases the attachment even when loadAgent throws.
            vm.detach();
        }
    }
}
