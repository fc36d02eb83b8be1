package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;

import org.junit.Test;

public class LibraryPiecesTest {

    @Test
    public void theBuiltFactoryMakesTheModelOfItsInitializerAndMissesOnesAddedLater() {
        InitializerBuilder builder = new InitializerBuilder();
        builder.addInitializer(new KClassKey(StringBuilder.class), () -> new StringBuilder("made"));
        androidx.lifecycle.ViewModelProvider.Factory factory = builder.build();
        builder.addInitializer(new KClassKey(Integer.class), () -> 7);

        assertEquals("made", factory.create(StringBuilder.class).toString());
        try {
            factory.create(Integer.class);
            fail("an initializer added after build reached the factory");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Integer.valueOf(7), builder.build().create(Integer.class));
    }

    @Test
    public void cancelWithAndWithoutAReason() {
        CancellationException reason = new CancellationException("stop");
        listPosition job = new listPosition();
        JobCancellation.cancel(job, reason, 0, null);
        assertTrue(job.cancelled);
        assertSame(reason, job.reason);

        listPosition other = new listPosition();
        JobCancellation.cancel(other, reason, 1, null); // bit 0: no reason given
        assertTrue(other.cancelled);
        assertNull(other.reason);

        listPosition third = new listPosition();
        JobCancellation.cancel(third, reason); // this form always uses the default reason
        assertTrue(third.cancelled);
        assertNull(third.reason);
    }
}
