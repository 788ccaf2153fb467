/*
 * Runs a Spring Boot application and also acts as an agent that, once loaded into a running JVM,
 * asks it to retransform each loaded class it reports as modifiable. A class that fails does not
 * stop the loop: its error is recorded, its stack trace printed, and the rest are still tried.
 */
package demo;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class InstrumentationDemoApplication {
    public static void main(String[] args) {
        SpringApplication.run(InstrumentationDemoApplication.class, args);
    }

    // Agent entry point: retransforms every modifiable loaded class and reports all failures at once.
    public static void agentmain(String args, Instrumentation instrumentation) {
        // When the JVM cannot retransform classes, the method returns without doing anything.
        if (instrumentation.isRetransformClassesSupported()) {
            ArrayList<String> exceptionMessages = new ArrayList<>();
            Arrays.stream(instrumentation.getAllLoadedClasses())
                    .filter(instrumentation::isModifiableClass)
                    .forEach(aClass -> {
                        try {
                            instrumentation.retransformClasses(aClass);
                        } catch (Throwable e) {
                            // Some throwables carry a null message, so each entry gets the text
                            // "NULL message" instead.
                            String detail = e.getMessage() == null ? "NULL message" : e.getMessage();
                            exceptionMessages.add(e.getClass().getName() + ": " + detail
                                    + " : transforming class: " + aClass.getName());
                            e.printStackTrace();
                        }
                    });
            // This is thrown only after every class has been tried, and an exception escaping
            // agentmain makes the attaching side's loadAgent fail.
            if (exceptionMessages.size() > 0) {
                String message = "Too many exceptions:" + System.lineSeparator()
                        + String.join(System.lineSeparator(), exceptionMessages);
                throw new RuntimeException(message);
            }
        }
    }
}
