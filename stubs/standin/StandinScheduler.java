/* Stand-in for the Paper server's scheduler: tasks run on the ticks that the stand-in server counts. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        // Bukkit's scheduler refuses a task from a plugin that is not enabled, but this stub
        // schedules it anyway.
        Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        tasks.removeIf(Task::isCancelled);
    }

    /**
     * Advances one tick and runs every task that is due; a task that throws is logged and keeps
     * its schedule.
     */
    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            task.nextRun += task.period;
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                task.plugin.getLogger().log(Level.WARNING, "A scheduled task of " + task.plugin.getName() + " generated an exception", exception);
            }
        }
        tasks.removeIf(Task::isCancelled);
    }

    int activeTaskCount(Plugin plugin) {
        return (int) tasks.stream().filter(task -> task.plugin == plugin && !task.cancelled).count();
    }

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long firstRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = firstRun;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
