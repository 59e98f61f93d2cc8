/*
 * Runs end-to-end tests of the mute plug-in. Each test copies the jar into a temporary plugins
 * folder, may write config.yml, starts a StubProxy on that folder, and then types join, chat and
 * console lines through StubProxy.type. Everything the proxy prints goes into one in-memory
 * buffer, and start and type reset it first, so each call returns only its own step's output.
 * Assertions count lines by their bracketed receiver tag or read config.yml back. Calling start a
 * second time in one test acts as a restart on the same folder.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

import net.md_5.bungee.api.ProxyServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the packaged plug-in into the stand-in proxy from a plugins folder, as the proxy does, and
 * types lines as players and the console.
 */
class BungeeMuteIT {

	/**
	 * Each start copies this jar into the plugins folder, and the first test compares the written
	 * config with the config.yml packed inside it.
	 */
	private static final String JAR = System.getProperty("plugin.jar");
	/**
	 * Alex gets both permissions, so the tests expect him to run /mute and also to receive the
	 * notices about blocked messages.
	 */
	private static final String ALEX = "join Alex bungeemute.mute bungeemute.admin";
	/**
	 * Holds no saved mutes and watches only /msg. The forward commands expect {target} and
	 * {reason} to be filled in, for example '/kick Steve spam links'.
	 */
	private static final String CONFIG = "muted-players: {}\nwatched-cmds: [/msg]\n"
			+ "mute-forward-commands: ['/kick {target} {reason}']\nunmute-forward-commands: ['/pardon {target} {reason}']\n"
			+ "appeals-link: http://YourServer.net/appeals/link\n";

	/**
	 * JUnit makes a new folder for each test, so no config or mutes carry over between tests.
	 */
	@TempDir
	Path plugins;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StubProxy proxy;

	/**
	 * Starts a new proxy on the plugins folder, with this config.yml unless null, as if in a new
	 * process: the proxy sets ProxyServer's instance only once. Returns its log.
	 */
	private String start(String config) throws Exception {
		// ProxyServer.setInstance refuses to replace an instance that is already set, so the
		// static field is cleared here; without this, any start after the first would fail.
		Field instance = ProxyServer.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// REPLACE_EXISTING lets a restart in the same test copy over the jar that is already
		// there.
		Files.copy(Paths.get(JAR), plugins.resolve("BungeeMute.jar"), StandardCopyOption.REPLACE_EXISTING);
		// With null, nothing is written, so the plug-in either creates its default file or reuses
		// the one saved by an earlier start.
		if (config != null) {
			// The plug-in's data folder does not exist before the first start.
			Files.createDirectories(configFile().getParent());
			Files.writeString(configFile(), config);
		}
		out.reset();
		// Autoflush makes each println reach the buffer at once.
		proxy = new StubProxy(plugins.toFile(), new PrintStream(out, true, UTF_8));
		proxy.start();
		return out.toString(UTF_8);
	}

	/** Types the lines and returns what was printed meanwhile. */
	private String type(String... lines) {
		out.reset();
		for (String line : lines) {
			proxy.type(line);
		}
		return out.toString(UTF_8);
	}

	/**
	 * Counts lines sent to receiver that contain text; for example, "[Alex] Muted Player. Reason:
	 * spam" counts for receiver Alex. The receiver can be a player name, CONSOLE, server or
	 * broadcast.
	 */
	private static long count(String printed, String receiver, String text) {
		return printed.lines().filter(line -> line.startsWith("[" + receiver + "] ") && line.contains(text)).count();
	}

	private Path configFile() {
		return plugins.resolve("BungeeMute/config.yml");
	}

	/**
	 * The player must have joined the current proxy, or getPlayer gives null here.
	 */
	private String uuid(String name) {
		return proxy.getPlayer(name).getUniqueId().toString();
	}

	@Test
	void startWritesDefaultConfigAndRestoresSavedMutes() throws Exception {
		assertTrue(start(null).contains("Loaded BungeeMute config."));
		// The default config must match the config.yml packed in the jar byte for byte.
		try (JarFile jar = new JarFile(JAR)) {
			assertEquals(new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), UTF_8),
					Files.readString(configFile()));
		}
		type(ALEX, "join Steve", "Alex: /mute Steve spam");

		// A restart on the same folder: the new proxy has no players, so Steve joins again, and
		// his mute has to come back from config.yml.
		start(null);
		String typed = type("join Steve", "Steve: hi");
		assertEquals(1, count(typed, "Steve", "You are muted! Reason: spam"));
		assertFalse(typed.contains("[server] Steve: hi"), typed);
	}

	@Test
	void muteSavesReasonForwardsCommandsAndReplies() throws Exception {
		start(CONFIG);
		// Bob is muted with no reason, which is expected to be stored and reported as Unspecified.
		String typed = type(ALEX, "join Steve", "join Bob", "Alex: /mute Steve spam links", "Alex: /mute Bob");
		// The forward command appears as Alex's chat to the server, with the target and reason
		// filled in.
		assertTrue(typed.contains("[server] Alex: /kick Steve spam links\n"), typed);
		assertEquals(1, count(typed, "Alex", "Muted Player. Reason: spam links"));
		assertEquals(1, count(typed, "Alex", "Muted Player. Reason: Unspecified"));
		String config = Files.readString(configFile());
		assertTrue(config.contains(uuid("Steve") + ": spam links\n"), config);
		assertTrue(config.contains(uuid("Bob") + ": Unspecified\n"), config);
	}

	@Test
	void muteOfMutedPlayerUnmutes() throws Exception {
		start(CONFIG);
		type(ALEX, "join Steve", "Alex: /mute Steve spam");
		// Running /mute on a player who is already muted is expected to unmute them and forward
		// the pardon command.
		String typed = type("Alex: /mute Steve", "Steve: hi");
		assertEquals(1, count(typed, "Alex", "Unmuted Player"));
		assertTrue(typed.contains("[server] Alex: /pardon Steve Unspecified\n"), typed);
		assertTrue(typed.contains("[server] Steve: hi\n"), typed);
		assertFalse(Files.readString(configFile()).contains(uuid("Steve")));
	}

	@Test
	void mutedChatIsBlockedAndShownToAdmins() throws Exception {
		start(CONFIG);
		type(ALEX, "join Mod bungeemute.admin", "join Steve", "join Vip bungeemute.bypass", "Alex: /mute Steve spam",
				"Alex: /mute Vip spam");
		// Expected outcome: Steve's "hi" and "/MSG Bob hi" are blocked, and bare "/msg" and
		// "/msgx" pass. Vip holds bypass, so Vip's chat passes despite the mute.
		String typed = type("Steve: hi", "Steve: /MSG Bob hi", "Steve: /msg", "Steve: /msgx Bob", "Vip: hello");
		assertEquals(2, count(typed, "Steve", "You are muted! Reason: spam"));
		assertFalse(typed.contains("clickEvent"), typed);
		assertEquals(2, count(typed, "Mod", "« Muted Message »"));
		assertEquals(1, count(typed, "Alex", "\"Steve: /MSG Bob hi\""));
		assertFalse(typed.contains("[server] Steve: hi"), typed);
		assertFalse(typed.contains("[server] Steve: /MSG"), typed);
		assertTrue(typed.contains("[server] Steve: /msg\n[server] Steve: /msgx Bob\n[server] Vip: hello\n"), typed);
	}

	@Test
	void hideAndShowToggleMutedPlaceholders() throws Exception {
		start(CONFIG);
		type(ALEX, "join Steve", "Alex: /mute Steve spam");
		// After hide, Alex gets no notices about blocked messages; after show, they return.
		assertEquals(0, count(type("Alex: /mute hide", "Steve: hi"), "Alex", "« Muted Message »"));
		assertEquals(1, count(type("Alex: /mute show", "Steve: hi"), "Alex", "« Muted Message »"));
	}

	@Test
	void reloadRereadsConfigFromDisk() throws Exception {
		start(CONFIG);
		type(ALEX, "join Steve", "join Bob", "Alex: /mute Steve spam");
		// Changes the file on disk behind the plug-in's back, adding /tell and a new appeals link;
		// only reload should pick these up.
		Files.writeString(configFile(), Files.readString(configFile()).replace("- /msg", "- /msg\n- /tell")
				.replace("http://YourServer.net/appeals/link", "https://appeals.test/form"));
		String typed = type("Alex: /mute reload", "Steve: /tell Bob hi", "Alex: /mute Bob");
		assertEquals(1, count(typed, "Alex", "Config reloaded!"));
		// The muted notice now carries the new link as an open_url click event.
		assertEquals(1, count(typed, "Steve", "\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://appeals.test/form\"}"));
		assertEquals(1, count(typed, "server", "Alex: /kick Bob Unspecified"));
	}

	@Test
	void muteAllBlocksEveryoneButBypassUntilToggledAgain() throws Exception {
		start(CONFIG);
		// Steve lacks bungeemute.muteall, so his /muteall must change nothing and send no
		// broadcast.
		String typed = type("join Steve", "join Ops bungeemute.muteall bungeemute.bypass", "Steve: /muteall", "Steve: hi");
		assertFalse(typed.contains("[broadcast]"), typed);
		assertTrue(typed.contains("[server] Steve: hi"), typed);

		// Once Ops turns it on, both Steve's chat and his /list are refused, which gives 2
		// notices. Ops holds bypass and still chats.
		typed = type("Ops: /muteall", "Steve: hi", "Steve: /list", "Ops: hi");
		assertEquals(1, count(typed, "broadcast", "All chat has been blocked by staff!"));
		assertEquals(2, count(typed, "Steve", "All chat is temporarily blocked!"));
		assertFalse(typed.contains("[server] Steve"), typed);
		assertTrue(typed.contains("[server] Ops: hi"), typed);

		// A second toggle turns the block off again.
		typed = type("Ops: /muteall", "Steve: hi");
		assertEquals(1, count(typed, "broadcast", "All chat has been unblocked by staff!"));
		assertTrue(typed.contains("[server] Steve: hi"), typed);
	}

	@Test
	void muteErrorsAndConsoleMute() throws Exception {
		start(CONFIG);
		// Each line tests one error: Steve lacks permission, Alex gives no player, and Nobody is
		// not online. The console mute then succeeds but cannot forward, so no /kick appears.
		String typed = type(ALEX, "join Steve", "Steve: /mute Alex", "Alex: /mute", "Alex: /mute Nobody spam",
				"mute Steve spam", "Steve: hi");
		assertEquals(1, count(typed, "Steve", "have permission to use this!"));
		assertEquals(1, count(typed, "Alex", "specify a player to mute!"));
		assertEquals(1, count(typed, "Alex", "That player is not online!"));
		assertEquals(1, count(typed, "CONSOLE", "Cannot forward commands to spigot server from Console!"));
		assertEquals(1, count(typed, "CONSOLE", "Muted Player. Reason: spam"));
		assertFalse(typed.contains("/kick"), typed);
		assertEquals(1, count(typed, "Steve", "You are muted! Reason: spam"));
	}

	@Test
	void oldListOfMutedPlayersIsSkipped() throws Exception {
		// Starts first with no muted-players key, then with the key written as a list of names
		// instead of a map; both must load.
		assertTrue(start(CONFIG.replace("muted-players: {}\n", "")).contains("Loaded BungeeMute config."));
		assertTrue(start(CONFIG.replace("muted-players: {}", "muted-players: [Steve]")).contains("Loaded BungeeMute config."));
		// Reloading with that list must also succeed, and a player who appears in it only by name
		// stays unmuted.
		String typed = type(ALEX, "join Steve", "Alex: /mute reload", "Steve: hi");
		assertEquals(1, count(typed, "Alex", "Config reloaded!"));
		assertTrue(typed.contains("[server] Steve: hi"), typed);
	}
}
