/*
 * Protocol client tests against a local TrackingServer that is started before each test and
 * stopped after it. A fixed location in the southern and western hemispheres feeds the packet
 * builders. One test checks only answer parsing. The others run open, login, send and close round
 * trips and check the exact Wialon packet text. The last test checks what a client returns when
 * nothing is listening.
 */
package com.app.rtt.protocols;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import stubs.TrackingServer;

/** Wialon answer parsing and the packets of the four protocol clients as the stand-in server accepts them. */
@RunWith(RobolectricTestRunner.class)
public class WialonTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Built with port 0, and the tests read the real port back through getPort() rather than
	 * assuming one.
	 */
	private final TrackingServer server = new TrackingServer(0);
	private LocationData coord;

	@Before
	public void setUp() throws Exception
	{
		server.start();
		Location l = new Location("gps");
		l.setLatitude(-33.5);
		l.setLongitude(-70.25);
		l.setSpeed(10);
		l.setBearing(90);
		l.setAltitude(500);
		l.setTime(1704164645000L); // 2024-01-02 03:04:05 UTC
		// The 7 lands in the field after altitude in the packet expected below.
		coord = new LocationData(l, "A", 7);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void resultsAreParsedAndErrorsGiveMinusOne()
	{
		// Port 1 is never contacted here; only the string parsers run.
		Wialon w = new Wialon(ctx, "127.0.0.1", 1);
		assertEquals(1, w.getLoginResult("#AL#1"));
		assertEquals(0, w.getLoginResult("#AL#0"));
		// A leading zero is not read as 1, so the answer counts as malformed.
		assertEquals(-1, w.getLoginResult("#AL#01"));
		assertEquals(1, w.getDataResult("#AD#1"));
		assertEquals(-1, w.getDataResult("#AD#-1"));
		// An empty answer, which is what a failed send returns, also gives -1.
		assertEquals(-1, w.getDataResult(""));
		assertEquals(3, w.getBoxResult("#AB#3"));
		// A data answer offered to the box parser is rejected because the prefix differs.
		assertEquals(-1, w.getBoxResult("#AD#1"));
		assertEquals(-1, w.getBoxResult("#AB#x"));
	}

	@Test
	public void wialonPacketsAreAccepted()
	{
		Wialon w = new Wialon(ctx, "127.0.0.1", server.getPort());
		String msg = w.createDataPacket(coord, "", "", "", "", new ArrayList<>(Collections.singletonList(new Wialon.Param("SOS", "1", "1"))));
		// Worked numbers: latitude -33.5 becomes 33 degrees 30.0000 minutes, "3330.0000;S";
		// longitude -70.25 becomes "07015.0000;W"; speed 10 m/s becomes 36 km/h. The empty string
		// arguments appear as NA, and the parameter is appended as SOS:1:1.
		assertEquals("020124;030405;3330.0000;S;07015.0000;W;36;90;500;7;NA;NA;NA;NA;NA;SOS:1:1", msg);
		assertNotNull(w.openConnection());
		assertEquals("#AL#1", w.sendLoginPacket("123", "NA"));
		assertEquals(1, w.getDataResult(w.sendDataPacket(msg)));
		// A packet with too few fields is refused by the server, which shows up as -1.
		assertEquals(-1, w.getDataResult(w.sendDataPacket("1;2")));
		// Each message is ended with "|", and the answer reports the two messages accepted.
		assertEquals(2, w.getBoxResult(w.sendBoxPacket(msg + "|" + msg + "|")));
		w.closeConnection();
		// Once the socket is closed, a send yields an empty answer instead of throwing.
		assertEquals("", w.sendDataPacket(msg));
	}

	@Test
	public void otherProtocolPacketsAreAccepted()
	{
		int port = server.getPort();
		Mt60 mt = new Mt60(ctx, "127.0.0.1", port);
		Tk102 tk = new Tk102(ctx, "127.0.0.1", port);
		Gl200 gl = new Gl200(ctx, "127.0.0.1", port);
		assertNotNull(mt.openConnection());
		String p = mt.createDataPacket("123", "123", "S", coord, "Sos");
		assertEquals("DATA ACCEPT", mt.sendDataPacket(p));
		// Changing a field that sits between ",1," turns the same packet into one the server
		// rejects.
		assertEquals("DATA ERROR", mt.sendDataPacket(p.replace(",1,", ",2,")));
		assertNotNull(tk.openConnection());
		assertEquals("DATA ACCEPT", tk.sendDataPacket(tk.createDataPacket("123", coord, "")));
		assertNotNull(gl.openConnection());
		// The GL200 acknowledgement carries a four-digit uppercase hex field followed by "$".
		assertTrue(gl.sendDataPacket(gl.createDataPacket("123", coord)).matches("\\+SACK:[0-9A-F]{4}\\$"));
		// Four sends went out, but only three are counted, so the rejected MT60 packet is not
		// among them.
		assertEquals(3, server.received().size());
	}

	@Test
	public void unreachableServerGivesNullSocketAndEmptyAnswer()
	{
		int port = server.getPort();
		// The server is stopped before any client connects, so the connection is refused.
		server.stop();
		Tk102 tk = new Tk102(ctx, "127.0.0.1", port);
		assertNull(tk.openConnection());
		assertEquals("", tk.sendDataPacket("x"));
	}
}
