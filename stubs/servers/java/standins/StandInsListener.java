// Stand-in servers for the outside world (test support): a JUnit run listener, registered in
// surefire's configuration, that starts the stand-ins before the first test of the run and stops
// them after the last. It runs in the test JVM outside Robolectric's sandbox.
package standins;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInsListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandIns.start();
    }

    @Override
    public void testRunFinished(Result result) {
        StandIns.stop();
    }
}
