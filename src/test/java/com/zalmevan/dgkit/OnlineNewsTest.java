/*
 * Checks the online news download against a NewsServer on this machine, reached through the
 * standard HTTP proxy properties. serve writes the news files and starts the server; download
 * starts a fetch and waits for its status to leave INITIATED. The cache's androidnews.date file
 * holds the next update day, which decides whether an unforced download runs.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.news.NewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class OnlineNewsTest
{
	static final byte[] IMAGE = { (byte) 0x89, 'P', 'N', 'G' };

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private NewsServer server;
	private DGKitActivity game;

	@Before public void launch()
	{
		game = Engine.launch().get();
	}

	@After public void stop()
	{
		// Stopping the server and clearing the proxy keeps one test's setup from reaching the
		// next.
		if (server != null) server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Serves the news text and image (none when text is null) as news.example, through the proxy settings. */
	private void serve(String text) throws Exception
	{
		// The files sit under news/android, the paths the server answers from.
		Path news = folder.newFolder("news", "android").toPath();
		if (text != null)
		{
			Files.writeString(news.resolve("globalnews.txt"), text);
			Files.write(news.resolve("globalnews.gfx"), IMAGE);
		}
		// Port 0 lets the system pick a free port, which is read back for the proxy.
		server = new NewsServer(folder.getRoot().toPath(), 0);
		proxy(server.port());
	}

	private static void proxy(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private int download(boolean force) throws Exception
	{
		game.OnlineNews_DownloadNewNews(force);
		return downloaded();
	}

	private int downloaded() throws Exception
	{
		// Polls up to 500 times at 20 ms, about 10 seconds, and returns the status current then,
		// INITIATED included if the fetch is still running.
		for (int i = 0; i < 500 && game.OnlineNews_GetDownloadStatus() == DGKitActivity.NEWS_DOWNLOADSTATUS_INITIATED; i++) Thread.sleep(20);
		return game.OnlineNews_GetDownloadStatus();
	}

	private Path dateFile()
	{
		return new File(game.getCacheDir(), "androidnews.date").toPath();
	}

	private LocalDate nextUpdate() throws Exception
	{
		return LocalDate.parse(Files.readString(dateFile()));
	}

	@Test public void forcedDownloadSavesTheNewsAndTheNextUpdateDay() throws Exception
	{
		serve("000002 3\nNew levels!\n");
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_GOT_NEWS, download(true));
		// Line feeds in the text are stored as carriage returns.
		assertEquals("000002 3\rNew levels!\r", Files.readString(Path.of(game.OnlineNews_GetTextPath())));
		assertArrayEquals(IMAGE, Files.readAllBytes(Path.of(game.OnlineNews_GetImagePath())));
		assertTrue(game.OnlineNews_HasNews());
		assertFalse(game.OnlineNews_HasBeenShown());
		assertEquals(-1, game.OnlineNews_GetHoursBetween());
		LocalDate next = nextUpdate();
		// The next update day is ISO weekday 3, strictly after today and at most seven days ahead.
		assertEquals(3, next.getDayOfWeek().getValue());
		assertTrue(next.isAfter(LocalDate.now()) && !next.isAfter(LocalDate.now().plusDays(7)));
	}

	@Test public void flaggedAsShown()
	{
		// Before the news is flagged as shown, the hours since the last show read 24; flagging
		// drops them to 0.
		assertEquals(24, game.OnlineNews_GetHoursSinceLastShowDate());
		game.OnlineNews_FlagAsShown();
		assertTrue(game.OnlineNews_HasBeenShown());
		assertEquals(0, game.OnlineNews_GetHoursSinceLastShowDate());
	}

	@Test public void unforcedDownloadOnlyWhenDueAndNew() throws Exception
	{
		serve("000002 3\nNew levels!\n");
		download(true);
		// A past date makes the update due, and the same news again gives NO_NEWS; afterwards the
		// date no longer says due, so NOT_TIME comes back even with the server stopped.
		Files.writeString(dateFile(), "2000-01-01");
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NO_NEWS, download(false));

		server.stop();
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NOT_TIME, download(false));
	}

	@Test public void failedDownloadTriesAgainTomorrow() throws Exception
	{
		serve(null);
		// With no files the server answers 404, the download fails, and the next try is set for
		// tomorrow.
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_FAILED, download(false));
		assertEquals(LocalDate.now().plusDays(1), nextUpdate());

		// A socket that never answers keeps the forced download in INITIATED; once
		// try-with-resources closes it, the download fails, and clearing returns the status to
		// IDLE.
		try (ServerSocket silent = new ServerSocket(0))
		{
			proxy(silent.getLocalPort());
			game.OnlineNews_DownloadNewNews(true);
			assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_INITIATED, game.OnlineNews_GetDownloadStatus());
		}
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_FAILED, downloaded());
		game.OnlineNews_ClearDownloadStatus();
		assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_IDLE, game.OnlineNews_GetDownloadStatus());
	}
}
