// Stand-in for FastBoard (fr.mrmicky.fastboard.FastBoard): a player's sidebar scoreboard; every update shows the player the title and lines.
package fr.mrmicky.fastboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import standin.server.StandInPlayer;

public class FastBoard {
    private final Player player;
    private String title = "";
    private List<String> lines = new ArrayList<>();
    private boolean deleted;

    public FastBoard(Player player) {
        this.player = player;
    }

    public void updateTitle(String title) {
        checkDeleted();
        this.title = title;
        show();
    }

    public void updateLines(Collection<String> lines) {
        checkDeleted();
        this.lines = new ArrayList<>(lines);
        show();
    }

    public void delete() {
        checkDeleted();
        deleted = true;
        ((StandInPlayer) player).show("[scoreboard removed]");
    }

    public boolean isDeleted() {
        return deleted;
    }

    private void checkDeleted() {
        if (deleted) throw new IllegalStateException("This FastBoard is deleted");
    }

    /**
     * Prints the title and lines as one text line to the player, where the real FastBoard draws a
     * sidebar with scoreboard packets.
     */
    private void show() {
        ((StandInPlayer) player).show("[scoreboard] " + title + (lines.isEmpty() ? "" : " | " + String.join(" | ", lines)));
    }
}
