import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * GameServer and HttpFetcher against the ranking server's stand-in, on port 80 of this machine
 * as the descriptor's ServConfigURL names.
 */
public class RankingTest {

	private RankingServer stand;

	private GameServer server() throws Exception {
		GameHost.engine();
		if (stand == null) {
			stand = new RankingServer(80);
		}
		return new GameServer(GloftSKBL.instance);
	}

	/** A GameServer that has asked for the config and saved the reply. */
	private GameServer configured() throws Exception {
		GameServer s = server();
		s.sendVersionQuery();
		// saveConfig runs after the reply arrives, so there is a reply to store.
		await(s);
		s.saveConfig();
		return s;
	}

	@After
	public void stop() {
		if (stand != null) {
			stand.stop();
		}
	}

	static int await(GameServer s) throws InterruptedException {
		// Polls 200 times at 20 ms, about 4 s. It returns -1 if no reply came in that time.
		for (int i = 0; i < 200 && s.getStatus() == -1; i++) {
			Thread.sleep(20);
		}
		return s.getStatus();
	}

	@Test
	public void aConfigQueryIsSavedAndLoadedBack() throws Exception {
		GameServer s = configured();
		assertEquals(0, s.getStatus());
		// A new GameServer reads what the first one saved.
		assertTrue(new GameServer(GloftSKBL.instance).loadConfig());
	}

	@Test
	public void aRegisteredPlayerIsInTheListAndAWrongPasswordIsRefused() throws Exception {
		GameServer s = configured();
		s.sendRegistration("ann", "secret", null);
		await(s);
		s.handleRegistrationReply();
		assertEquals(0, s.getStatus());
		s.sendStatusRequest(1, -1, 0);
		await(s);
		s.handleStatusReply();
		assertEquals(0, s.getStatus());
		s.sendListRequest(0, 0, 0, 0, false, 0);
		await(s);
		s.handleListReply();
		assertEquals(0, s.getStatus());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < s.getEntryCount(); i++) {
			names.add(s.getEntryName(i));
		}
		assertTrue(names.contains("ann"));
		assertEquals(1, s.getResultCode());

		s.sendLogin("ann", "wrong", "1", "1", true);
		await(s);
		s.handleLoginReply();
		assertEquals(RankingServer.REFUSED, s.getStatus());
		assertEquals("Wrong password", s.getMessage());
		s.sendLogin("ann", "secret", "1", "1", true);
		await(s);
		s.handleLoginReply();
		assertEquals(0, s.getStatus());
	}

	@Test
	public void aSavedPlayerAddressWithAPortIsLoadedWhole() throws Exception {
		configured();
		RecordStore rs = RecordStore.openRecordStore("server.cfg", false);
		for (int n = 1; n <= rs.getNumRecords(); n++) {
			if (new String(rs.getRecord(n)).startsWith("XplayerURL:")) {
				byte[] rec = "XplayerURL:http://localhost:8081/xplayer".getBytes();
				rs.setRecord(n, rec, 0, rec.length);
			}
		}
		rs.closeRecordStore();
		stand.stop();
		stand = new RankingServer(8081);
		GameServer s = new GameServer(GloftSKBL.instance);
		assertTrue(s.loadConfig());
		s.sendRegistration("cy", "secret", null);
		await(s);
		s.handleRegistrationReply();
		assertEquals(0, s.getStatus());
	}

	@Test
	public void anEmptyNameIsRefusedBeforeAnythingIsSent() throws Exception {
		GameServer s = server();
		s.sendLogin("", "secret", "1", "1", true);
		// -100 is set at once, with no await, so no request went out.
		assertEquals(-100, s.getStatus());
	}

	@Test
	public void aServerThatIsNotThereGivesMinusTwo() throws Exception {
		GameHost.engine();
		GameServer s = new GameServer(GloftSKBL.instance);
		s.sendVersionQuery();
		assertEquals(-2, await(s));
		assertFalse(new GameServer(GloftSKBL.instance).loadConfig());
	}
}
