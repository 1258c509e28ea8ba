/* Stand-in for an economy plug-in behind Vault (EssentialsX's part), in memory, written for DKLojaPlayer2's tests and console. */
package standin.server;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    /** Balances kept as exact decimals, as economy plug-ins do, so that cents never drift. */
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player).doubleValue();
    }

    private BigDecimal balance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
    }

    /**
     * Not part of Vault's Economy interface, which changes balances only through deposits and
     * withdrawals; here the stored amount is replaced outright.
     */
    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), BigDecimal.valueOf(amount));
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (!has(player, amount)) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance(player).subtract(BigDecimal.valueOf(amount)));
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(player.getUniqueId(), balance(player).add(BigDecimal.valueOf(amount)));
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }
}
