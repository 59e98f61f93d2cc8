/*
 * A plain stand-in for the BungeeCord proxy, which no registry serves; it is not the proxy. It
 * also stands in for the backend game servers and the players' game clients: what would be sent
 * to them is printed. The API's own PluginManager loads the plug-ins from the plugins folder, as
 * the proxy does at start. Members that neither the API nor the plug-in calls throw.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class StubProxy extends ProxyServer {

	private final File pluginsFolder;
	private final PrintStream out;
	private final Logger logger = Logger.getAnonymousLogger();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
	// dispatchCommand only asks whether commands are logged.
	private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
			new Class<?>[] { ProxyConfig.class }, (self, method, args) -> {
				// isLogCommands is fixed to false here, whatever a proxy configuration would hold.
				if (method.getName().equals("isLogCommands")) {
					return false;
				}
				throw new UnsupportedOperationException(method.getName());
			});
	private PluginManager pluginManager;

	public StubProxy(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		logger.setUseParentHandlers(false);
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + getFormatter().formatMessage(record));
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
	}

	/** Reads typed lines from standard input until it ends; the first argument is the plugins folder. */
	public static void main(String[] args) throws IOException {
		StubProxy proxy = new StubProxy(new File(args.length > 0 ? args[0] : "plugins"), System.out);
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				proxy.type(line);
			}
		}
	}

	public void start() {
		ProxyServer.setInstance(this);
		pluginsFolder.mkdirs();
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/** "join NAME [PERMISSION ...]", "NAME: TEXT" for a player's chat, else a console command. */
	public void type(String line) {
		String[] words = line.trim().split(" +");
		int colon = line.indexOf(": ");
		if (words[0].equals("join") && words.length > 1) {
			UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
			List<String> permissions = Arrays.asList(words).subList(2, words.length);
			players.put(words[1], sender(ProxiedPlayer.class, words[1], uuid, permissions));
		} else if (colon > 0 && players.containsKey(line.substring(0, colon))) {
			ProxiedPlayer player = players.get(line.substring(0, colon));
			// The receiver is null here, whereas the real proxy passes the player's server
			// connection.
			ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, line.substring(colon + 2)));
			if (!event.isCancelled()
					&& (!event.isCommand() || !pluginManager.dispatchCommand(player, event.getMessage().substring(1)))) {
				player.chat(event.getMessage());
			}
		} else if (!pluginManager.dispatchCommand(console, line.trim())) {
			out.println("[CONSOLE] Unknown command: " + line.trim());
		}
	}

	/** A player or the console; null permissions hold every permission, as the console does. */
	private <T extends CommandSender> T sender(Class<T> type, String name, UUID uuid, List<String> permissions) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "sendMessage":
				Object message = args[args.length - 1];
				out.println("[" + name + "] "
						+ (message instanceof BaseComponent ? ComponentSerializer.toString((BaseComponent) message) : message));
				return null;
			case "chat":
				out.println("[server] " + name + ": " + args[0]);
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public void broadcast(BaseComponent message) {
		// Prints the component once as JSON; the real proxy sends it to every player and to the
		// console.
		out.println("[broadcast] " + ComponentSerializer.toString(message));
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Returns the key unchanged, without the bundle lookup and argument formatting that the
		// real proxy applies.
		return name;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty, so no command counts as disabled, unlike the real proxy, which returns the
		// commands its configuration lists.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	// ----- Not called by the API or the plug-in -----
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
