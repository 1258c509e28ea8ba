package com.norvivel.dklojaplayer2.utils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Agendamento compatível com Folia e Paper/Spigot.
 * No Folia as APIs de agendamento são acessadas por reflexão, assim o plugin não depende do jar do Folia.
 */
public final class SchedulerUtil {

    private static final boolean FOLIA = detectFolia();

    private SchedulerUtil() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Executa a tarefa no próximo tick: no Folia pelo agendador da entidade do jogador,
     * nos outros servidores pelo agendador do Bukkit.
     */
    public static void runTaskForEntity(Plugin plugin, Player player, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        try {
            Object scheduler = Class.forName("org.bukkit.entity.Entity").getMethod("getScheduler").invoke(player);
            Method run = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler")
                    .getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            Consumer<Object> consumer = scheduledTask -> task.run();
            run.invoke(scheduler, plugin, consumer, null);
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("Não foi possível agendar tarefa no Folia: " + e.getMessage());
        }
    }

    /**
     * Cancela as tarefas do plugin: no Folia as dos agendadores global e assíncrono.
     */
    public static void cancelTasks(Plugin plugin) {
        if (!FOLIA) {
            Bukkit.getScheduler().cancelTasks(plugin);
            return;
        }
        String[][] schedulers = {
            {"getGlobalRegionScheduler", "io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler"},
            {"getAsyncScheduler", "io.papermc.paper.threadedregions.scheduler.AsyncScheduler"}
        };
        for (String[] scheduler : schedulers) {
            try {
                Object instance = Class.forName("org.bukkit.Server").getMethod(scheduler[0]).invoke(plugin.getServer());
                Class.forName(scheduler[1]).getMethod("cancelTasks", Plugin.class).invoke(instance, plugin);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().warning("Não foi possível cancelar tarefas no Folia: " + e.getMessage());
            }
        }
    }
}
