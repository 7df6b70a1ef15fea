import org.junit.After;

/** The tests' base: each test a new phone, with empty record stores, stopped after the test. */
public abstract class GameTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own phone.
     */
    protected final Phone phone = new Phone();

    @After
    public void stop() {
        // Stops the game so it does not run on into the next test.
        phone.stop();
    }
}
