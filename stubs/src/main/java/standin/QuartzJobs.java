// Stand-in for Confluence's Quartz 1 job modules: <job> (an AbstractJob) and the <trigger> that schedules it.
package standin;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.w3c.dom.Element;

/**
 * A trigger names its job by key and has either {@code <schedule cron-expression="..."/>} or
 * {@code <interval repeat-interval="millis"/>}. The job runs through the host's Scheduler under the
 * job's key, so {@code /admin/scheduledjobs/run?key=} runs it too.
 */
public final class QuartzJobs {
    static {
        PluginLoader.MODULES.put("job", (plugin, element) -> job(plugin, element.getAttribute("key")));
        PluginLoader.MODULES.put("trigger", QuartzJobs::trigger);
    }

    private QuartzJobs() {
    }

    /** Loads the class, which serves the descriptor elements from then on. */
    static void install() {
    }

    /** The plugin's job of that key, created (constructor autowired) on first use. */
    private static Job job(Plugin plugin, String key) {
        Object job = plugin.modules.get(key);
        if (job == null) {
            Element element = PluginLoader.children(plugin.descriptor, "job").stream()
                    .filter(e -> e.getAttribute("key").equals(key)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Plugin " + plugin.key + ": no job " + key));
            job = plugin.create(plugin.loadClass(element.getAttribute("class")));
            plugin.modules.put(key, job);
        }
        return (Job) job;
    }

    private static void trigger(Plugin plugin, Element element) {
        String jobKey = PluginLoader.child(element, "job").getAttribute("key");
        Job job = job(plugin, jobKey);
        Element schedule = PluginLoader.child(element, "schedule");
        Element interval = PluginLoader.child(element, "interval");
        String triggerKey = element.getAttribute("key");
        Runnable work = () -> {
            Date now = new Date();
            JobDetail detail = new JobDetail(jobKey, plugin.key, job.getClass());
            SimpleTrigger trigger = new SimpleTrigger(triggerKey, plugin.key, now);
            try {
                // The context has no Scheduler, so getScheduler() gives null in this stub, unlike
                // Quartz, which passes the running scheduler.
                job.execute(new JobExecutionContext(null, new TriggerFiredBundle(detail, trigger, null, false, now, now, null, null), job));
            } catch (JobExecutionException e) {
                throw new IllegalStateException("Job " + jobKey + " failed", e);
            }
        };
        Host.get().scheduler().schedule(new Scheduler.Job(plugin, jobKey, work,
                schedule == null ? "" : schedule.getAttribute("cron-expression"),
                interval == null ? 0 : Long.parseLong(interval.getAttribute("repeat-interval"))));
    }
}
