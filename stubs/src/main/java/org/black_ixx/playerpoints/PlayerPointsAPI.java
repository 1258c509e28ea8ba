/* Stand-in for the PlayerPoints plug-in (its API, kept in memory), written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Points per player, in memory. */
public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) {
            return false;
        }
        points.merge(playerId, amount, Integer::sum);
        return true;
    }

    /** Fails, taking nothing, when the player has fewer points than asked. */
    public boolean take(UUID playerId, int amount) {
        if (amount <= 0 || look(playerId) < amount) {
            return false;
        }
        points.merge(playerId, -amount, Integer::sum);
        return true;
    }

    public boolean set(UUID playerId, int amount) {
        if (amount < 0) {
            return false;
        }
        points.put(playerId, amount);
        return true;
    }
}
