/* Stand-in for the Paper server's console: an operator that holds every permission; what it is sent is kept and printed. */
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class StandinConsole implements CommandSender {
    private final StandinServer server;
    private final List<String> messages = new ArrayList<>();

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(server.show("CONSOLE", "message", message));
    }

    public List<String> messages() {
        return messages;
    }
}
