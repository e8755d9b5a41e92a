import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void loadingCompletes() {
        phone = Phone.start();
        assertTrue("the six loading stages complete", phone.await(() -> Boolean.TRUE.equals(phone.get("DCGravity", "loaded")), 10000));
    }
}
