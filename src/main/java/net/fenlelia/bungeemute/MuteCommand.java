package net.fenlelia.bungeemute;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /mute reload, /mute hide, /mute show, or /mute <player> [reason], which toggles that
 * player's mute.
 */
public class MuteCommand extends Command {

	BungeeMute plugin;
	ProxyServer proxy = ProxyServer.getInstance();

	public MuteCommand(BungeeMute plugin) {
		super("mute");
		this.plugin = plugin;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// ----- Check if Muter has permission -----
		if (sender.hasPermission("bungeemute.mute")) {

			// ----- Config Reload Command -----
			if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
				plugin.reloadConfig();
				plugin.getLogger().info("Config Reloaded!");

				BungeeMute.msg(sender, "Config reloaded!", "Reloaded the config from the disk.");

				// ----- Command to Show/Hide muted messages from muted players -----
			} else if (args.length > 0 && args[0].equalsIgnoreCase("hide") && sender instanceof ProxiedPlayer) {
				// ----- If using hide command -----
				ProxiedPlayer p = (ProxiedPlayer) sender;
				BungeeMute.msg(sender, "Hiding muted message lines.", "Type '/mute show' to show them again.");
				// Being in hideMutes hides placeholders in onChat; the contains check keeps
				// entries unique.
				if (!plugin.hideMutes.contains(p.getUniqueId().toString())) {
					plugin.hideMutes.add(p.getUniqueId().toString());
				} else {
					BungeeMute.msg(sender, "Hiding muted message lines.", "Type '/mute hide' to hide them.");
				} // if
					// ---- If using show command ----
			} else if (args.length > 0 && args[0].equalsIgnoreCase("show") && sender instanceof ProxiedPlayer) {
				ProxiedPlayer p = (ProxiedPlayer) sender;
				BungeeMute.msg(sender, "Showing muted message lines.",
						"You will now see message placeholders, which you can hover to see the muted message.");
				if (!plugin.hideMutes.contains(p.getUniqueId().toString())) {
					BungeeMute.msg(sender, "Showing muted message lines.",
							"You will now see message placeholders, which you can hover to see the muted message.");
				} else {
					BungeeMute.msg(sender, "Hiding muted message lines.", "Type /mute hide again to show");
					// Removing the UUID makes placeholders appear again.
					plugin.hideMutes.remove(p.getUniqueId().toString());
				} // if

			} else if (args.length > 0) { // Else toggles the mute of the player named in args[0]
				// ----- Get Target -----
				String target = args[0]; //name of mute target

				// ----- Check if Target is Online -----
				ProxiedPlayer player = proxy.getPlayer(target);
				// Only online players resolve to a UUID, so offline players cannot be muted or
				// unmuted.
				if (player != null) {
					// ----- Conversion from username to UUID -----
					String uuid = player.getUniqueId().toString();

					// =============================
					// ----- Get Reason From CMD -----
					// =============================
					String reason = null;
					// ----- Get custom reason if provided and set reason as it -----
					if (args.length > 1) {
						// Joins args from index 1 with single spaces, so "/mute Steve spam links"
						// gives the reason "spam links".
						StringBuilder input = new StringBuilder();
						for (int i = 1; i < args.length; i++) {
							if (i == 1) {
								input.append(args[i]);
							} else {
								input.append(" ").append(args[i]);
							} //if
						} //for
						reason = input.toString();
					} else {
						reason = "Unspecified";
					} // if

					// ========================================
					// ----- If muted, unmute, and remove -----
					// ========================================
					if (plugin.isMuted(uuid)) {
						// Already muted means unmute. The reason is still built and passed to the
						// unmute forward commands.
						plugin.removeMute(uuid);
						// target is the name as typed, not the UUID.
						plugin.forwardCmds(sender, target, reason, false);
						BungeeMute.msg(sender, "Unmuted Player", "Rip that duct tape off!");
					} else {
						plugin.addMute(uuid, reason);
						plugin.forwardCmds(sender, target, reason, true);
						BungeeMute.msg(sender, "Muted Player. Reason: " + reason, "That should shut 'em up...");
					} // if
				} else {
					BungeeMute.msg(sender, "That player is not online!", "Sorry, they have to be online to be muted.");
				} // if
			} else { // Else args <= 0
				BungeeMute.msg(sender, "You didn't specify a player to mute!", "You gotta tell me who to mute man...");
			} // if
		} else { // Else the sender does not have permission
			BungeeMute.msg(sender, "You don't have permission to use this!", "Why are you poking around...?");
		} // if
	}// execute CMD
}// MuteCMD
