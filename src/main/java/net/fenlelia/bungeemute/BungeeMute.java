/*
 * Mutes players on a BungeeCord proxy: a YAML config maps player UUID strings to mute reasons and
 * lists watched commands, forwarded command templates and an appeals link. onEnable registers the
 * two commands and this listener, then loadConfig fills the in-memory collections. The command
 * classes read and change those collections through the public fields and through
 * addMute/removeMute, which write the mute map back to disk on every change. onChat runs at the
 * highest priority and cancels chat from muted players, and from everyone without the bypass
 * permission while muteAll is set.
 */
package net.fenlelia.bungeemute;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class BungeeMute extends Plugin implements Listener {

	/**
	 * config is static and only set by loadConfig, so saveConfig, addMute and removeMute need
	 * loadConfig to have run first.
	 */
	public static ConfigurationProvider cfg = ConfigurationProvider.getProvider(YamlConfiguration.class);
	public static Configuration config;

	/**
	 * Maps a player UUID string to its mute reason; the disk copy under "muted-players" is rebuilt
	 * from this map on each change.
	 */
	public ConcurrentHashMap<String, String> muteList = new ConcurrentHashMap<String, String>();
	/**
	 * UUID strings of admins who chose not to see muted-message notices; held only in memory, so
	 * it empties on restart.
	 */
	public CopyOnWriteArrayList<String> hideMutes = new CopyOnWriteArrayList<String>();
	/**
	 * Command prefixes that muted players may not run, matched in checkBlock.
	 */
	public CopyOnWriteArrayList<String> cmdList = new CopyOnWriteArrayList<String>();
	/**
	 * Templates run by the sender on unmute (ufwd) and mute (mfwd), with {target} and {reason}
	 * filled in by forwardCmds.
	 */
	public ArrayList<String> ufwdCmds = new ArrayList<String>();
	public ArrayList<String> mfwdCmds = new ArrayList<String>();
	/**
	 * When true, onChat cancels every message from players lacking the bypass permission;
	 * MuteAllCommand toggles it.
	 */
	public boolean muteAll = false;
	public String appealsLink = null;

	public void onEnable() {
		getProxy().getPluginManager().registerCommand(this, new MuteCommand(this));
		getProxy().getPluginManager().registerCommand(this, new MuteAllCommand(this));
		getProxy().getPluginManager().registerListener(this, this);

		loadConfig();
	}

	// -- Config Management --
	public void loadConfig() {
		if (!getDataFolder().exists()) {
			getDataFolder().mkdir();
		}
		File configFile = new File(getDataFolder(), "config.yml");
		// On first start the bundled config.yml resource is copied into the data folder, so
		// cfg.load finds the expected keys.
		if (!configFile.exists()) {
			try {
				configFile.createNewFile();
				try (InputStream input = getResourceAsStream("config.yml")) {
					try (OutputStream output = new FileOutputStream(configFile)) {
						ByteStreams.copy(input, output);
					} // try
				} // try
			} catch (IOException e) {
				// Wrapping the IOException as unchecked lets it propagate out of onEnable or
				// reloadConfig.
				throw new RuntimeException("Unable to create configuration file", e);
			} // try
		} // if
		try {
			config = cfg.load(configFile);
			// ----- Old configs store a list instead of a hash; only read the hash -----
			if (!(config.get("muted-players") instanceof ArrayList)) {
				// Each key of the section is a UUID and its string value is the reason.
				for (String x : config.getSection("muted-players").getKeys()) {
					String reason = config.getString("muted-players." + x);
					muteList.put(x, reason);
				} // for
			} // if
			// These loops append rather than replace, which is why reloadConfig clears the
			// collections before calling loadConfig.
			for (String y : config.getStringList("watched-cmds")) {
				cmdList.add(y);
			} // for
			for (String m : config.getStringList("mute-forward-commands")) {
				mfwdCmds.add(m);
			} // for
			for (String u : config.getStringList("unmute-forward-commands")) {
				ufwdCmds.add(u);
			} // for
			// The default value marks an unset link; onChat compares against this exact string to
			// decide whether to attach a clickable URL.
			appealsLink = config.getString("appeals-link", "http://YourServer.net/appeals/link");

			getLogger().info("Loaded BungeeMute config.");
		} catch (IOException e) {
			throw new RuntimeException("Unable to load configuration file", e);
		} // try
	}// loadConfig

	public void saveConfig() {
		try {
			File configFile = new File(getDataFolder(), "config.yml");
			cfg.save(config, configFile);
		} catch (IOException e) {
			throw new RuntimeException("Unable to save configuration file", e);
		} // try
	}// saveConfig

	public void reloadConfig() {
		// hideMutes and muteAll are not reset, so hidden-line choices and a global mute survive a
		// reload.
		muteList.clear();
		cmdList.clear();
		mfwdCmds.clear();
		ufwdCmds.clear();
		loadConfig();
	}// reloadConfig

	public void addMute(String uuid, String reason) {
		muteList.put(uuid, reason);
		// Storing the whole map as "muted-players" saves a section keyed by UUID, the form that
		// loadConfig reads back.
		config.set("muted-players", muteList);
		saveConfig();
	}// addMute

	public void removeMute(String uuid) {
		muteList.remove(uuid);
		config.set("muted-players", muteList);
		saveConfig();
	}// removeMute

	/**
	 * Each template goes through player.chat as if typed by the sender, e.g. "/warn {target}
	 * {reason}" with target "Bob" and reason "spam" becomes "/warn Bob spam"; a console sender
	 * gets a notice instead.
	 */
	public void forwardCmds(CommandSender sender, String target, String reason, Boolean mute) {
		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if (mute) {
				for (String x : mfwdCmds) {
					x = x.replace("{target}", target);
					x = x.replace("{reason}", reason);
					player.chat(x);
				} // for
			} else {
				for (String x : ufwdCmds) {
					x = x.replace("{target}", target);
					x = x.replace("{reason}", reason);
					player.chat(x);
				} // for
			} // if
		} else {
			msg(sender, "Cannot forward commands to spigot server from Console!", "Nothing");
		} // if
	}// forwardCmds

	// ----- Various Send/Broadcast Message Methods -----
	public static void msg(CommandSender sender, String msg, String tooltip) {
		// Players get a gray bold "» " prefix with the message attached as a child, so the tooltip
		// covers only the text; console gets a plain ">> " line without hover.
		if (sender instanceof ProxiedPlayer) {
			// ----- Format Send Message -----
			TextComponent prefix = new TextComponent("» ");
			prefix.setColor(ChatColor.DARK_GRAY);
			prefix.setBold(true);

			TextComponent message = new TextComponent(msg);
			message.setColor(ChatColor.AQUA);
			message.setItalic(true);
			message.setBold(true);

			// ----- Tooltip Setup -----
			message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(tooltip).create()));
			prefix.addExtra(message);
			sender.sendMessage(prefix);
		} else {
			TextComponent message = new TextComponent(">> " + msg);
			message.setColor(ChatColor.AQUA);
			message.setBold(true);

			sender.sendMessage(message);
		} // if
	}// msg (without url)

	/**
	 * Same layout as the three-argument form, but a null tooltip or url leaves that event unset,
	 * and console output drops both.
	 */
	public static void msg(CommandSender sender, String msg, String tooltip, String url) {
		if (sender instanceof ProxiedPlayer) {
			// ----- Format Send Message -----
			TextComponent prefix = new TextComponent("» ");
			prefix.setColor(ChatColor.DARK_GRAY);
			prefix.setBold(true);

			TextComponent message = new TextComponent(msg);
			message.setColor(ChatColor.AQUA);
			message.setItalic(true);
			message.setBold(true);

			// ----- Tooltip Setup -----
			if (tooltip != null) {
				message.setHoverEvent(
						new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(tooltip).create()));
			} // if

			// ----- URL Setup -----
			if (url != null) {
				message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
			} // if
			prefix.addExtra(message);
			sender.sendMessage(prefix);
		} else {
			TextComponent message = new TextComponent(">> " + msg);
			message.setColor(ChatColor.AQUA);
			message.setBold(true);

			sender.sendMessage(message);
		} // if
	}// msg (with url)

	public void bcast(String msg, String tooltip, String url) {
		// ---- Format Broadcast Message, translating '&' color codes ----
		TextComponent message = new TextComponent(
				TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', "&7&l» &r" + msg)));

		// ---- Tooltip Setup ----
		if (tooltip != null) {
			message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', tooltip))));
		} // fi

		// ---- URL Setup ----
		if (url != null) {
			message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
		} // fi

		getProxy().broadcast(message);
	}// bcast

	// ----- Return if target is muted -----
	public boolean isMuted(String uuid) {
		// Mute status is looked up by the UUID string form, the same key addMute stores.
		return muteList.containsKey(uuid);
	}// isMuted

	public String getReason(String uuid) {
		return muteList.get(uuid);
	}// getReason

	// ----- See if muted player carried muteable command -----
	private boolean checkBlock(String s) {
		// Callers pass s already lowercased; the entry is lowercased and a trailing space is
		// required, so entry "/msg" matches "/msg bob hi" but not "/msgs bob" or a bare "/msg".
		for (String x : cmdList) {
			if (s.startsWith(x.toLowerCase() + " ")) {
				return true;
			} // if
		} // for
		return false;
	}// checkBlock

	// ------------------------------ EVENT: Chat-event -------------------------------
	// Whenever user chats something -- or executes a command -- listen for it
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onChat(ChatEvent e) {
		// ===== Check for Bypass First =====
		if (!((ProxiedPlayer) e.getSender()).hasPermission("bungeemute.bypass")) {
			// ------- UUID Check - if Player Muted ---------
			ProxiedPlayer p = (ProxiedPlayer) e.getSender();
			// ----- Plain chat is always blocked; commands only if watched -----
			if (isMuted(p.getUniqueId().toString()) && (!e.isCommand() || checkBlock(e.getMessage().toLowerCase()))) {
				// The default link means none is configured, so the notice carries only a tooltip;
				// otherwise clicking it opens appealsLink.
				if (appealsLink.equals("http://YourServer.net/appeals/link")) {
					msg(p,
							"You are muted! Reason: " + getReason(p.getUniqueId().toString()),
							"Appeal to be unmuted", null);
				} else {
					msg(p,
							"You are muted! Reason: " + getReason(p.getUniqueId().toString()),
							"Click here to appeal", appealsLink);
				} // fi
				getLogger().info("Muted Message from " + p.getName() + ": " + e.getMessage());

				// ----- Admins who haven't hidden muted lines see them -----
				for (ProxiedPlayer admin : getProxy().getPlayers()) {
					if (admin.hasPermission("bungeemute.admin")) {
						if (!hideMutes.contains(admin.getUniqueId().toString())) {
							// Each admin gets a placeholder line whose tooltip holds the sender
							// name and the blocked text.
							msg(admin, "« Muted Message »", p.getName() + ": " + e.getMessage());
						} // if
					} // if
				} // for
				// ----- Cancel Chat Event -----
				e.setCancelled(true);
			} // if

			// ----- Check for muteall -----
			if (muteAll) {
				// This runs even when the mute block above already cancelled, so a muted player
				// during muteAll receives both notices.
				e.setCancelled(true);
				getLogger().info("All chat muted. Muted Message from " + p.getName() + ": " + e.getMessage());
				msg(p, "All chat is temporarily blocked!", "Staff have temporarily blocked all chat", null);
			} // fi
		} // if
	}// onChat
}// main
