/*
 * Checks that a launch with nobody signed in, followed through every activity it starts, ends on
 * the login screen.
 */
package fun.evdalio.givemefivev01;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartEndsOnLogin() throws Exception {
        assertEquals(LoginActivity.class, Start.launch().getClass());
    }
}
