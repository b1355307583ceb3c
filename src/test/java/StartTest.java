import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	@After
	public void stop() throws Exception {
		Host.stop();
	}

	@Test
	public void theMidletStartsInItsHostAndAsksForMusic() throws Exception {
		AMAZONS app = Host.start();
		assertSame(app, AMAZONS.instance);
		assertTrue("no settings saved yet", app.firstStart);
		assertFalse(app.showLogo);
		assertEquals(0, app.menuCanvas.musicMenu.selected);
	}
}
