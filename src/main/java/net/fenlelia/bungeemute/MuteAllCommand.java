/*
 * Toggles the plugin's shared muteAll flag for senders with bungeemute.muteall and broadcasts the
 * new state using '&' color codes; senders without that permission get no reply.
 */
package net.fenlelia.bungeemute;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;

public class MuteAllCommand extends Command {
	
	BungeeMute plugin;
	ProxyServer proxy = ProxyServer.getInstance();
	
	public MuteAllCommand(BungeeMute plugin) {
		super("muteall");
		this.plugin = plugin;
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		if (sender.hasPermission("bungeemute.muteall")) {
			// Each run flips the flag, so the same command both blocks and unblocks chat.
			if (plugin.muteAll) {
				plugin.muteAll = false;
				plugin.bcast("&a&lAll chat has been unblocked by staff!", "&e&oStaff have allowed chat again.", null);
			}
			else {
				plugin.muteAll = true;
				plugin.bcast("&a&lAll chat has been blocked by staff!", "&e&oStaff have blocked everyone from chatting.", null);
			}
		}
	}
}
