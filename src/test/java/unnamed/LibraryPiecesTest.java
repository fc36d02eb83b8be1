/*
 * Checks two helpers against the Kotlin runtime: that a factory from InitializerBuilder.build sees
 * only the initializers added before it, and how JobCancellation.cancel picks the cancellation
 * reason.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;

import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class LibraryPiecesTest {

    @Test
    public void theBuiltFactoryMakesTheModelOfItsInitializerAndMissesOnesAddedLater() {
        InitializerBuilder builder = new InitializerBuilder();
        // getKotlinClass turns the Java class into the KClass that addInitializer takes as its
        // key.
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(StringBuilder.class), () -> new StringBuilder("made"));
        androidx.lifecycle.ViewModelProvider.Factory factory = builder.build();
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Integer.class), () -> 7);

        assertEquals("made", factory.create(StringBuilder.class).toString());
        try {
            // Integer was added after build, so this factory must throw IllegalArgumentException,
            // while the second build at the end does make 7.
            factory.create(Integer.class);
            fail("an initializer added after build reached the factory");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Integer.valueOf(7), builder.build().create(Integer.class));
    }

    @Test
    public void cancelWithAndWithoutAReason() {
        CancellationException reason = new CancellationException("stop");
        Job job = JobKt.Job(null);
        // With mask 0 the given reason is kept, so the job reports the very same exception.
        JobCancellation.cancel(job, reason, 0, null);
        assertTrue(job.isCancelled());
        assertSame(reason, job.getCancellationException());

        Job other = JobKt.Job(null);
        JobCancellation.cancel(other, reason, 1, null); // bit 0: no reason given
        assertTrue(other.isCancelled());
        assertNotSame(reason, other.getCancellationException());

        Job third = JobKt.Job(null);
        JobCancellation.cancel(third, reason); // this form always uses the default reason
        assertTrue(third.isCancelled());
        assertNotSame(reason, third.getCancellationException());
    }
}
