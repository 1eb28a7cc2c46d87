package ae.mivotro.MisharyRashidAlafasymp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in tests: Robolectric records startService calls and this delivers them to the services, one running
 * instance a class as Android does, while the main looper runs. Also records the app's local broadcasts.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Ends the services, and forgets the cache indexes, as a new process would: LocalBroadcastManager and the
     * indexes outlive a test, and so would the services' receivers.
     */
    void close() throws Exception {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Field registry = AudioCacheService.class.getDeclaredField("registry");
        registry.setAccessible(true);
        registry.set(null, null);
    }

    /** Creates the service and answers the app's bindService calls with these actions with its binder. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type, String... bindActions) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        ServiceController<? extends Service> previous = running.put(type.getName(), controller);
        if (previous != null) {
            previous.destroy();
        }
        IBinder binder = controller.get().onBind(new Intent(app, type));
        for (String action : bindActions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
        return ((ServiceBinder<T>) binder).serviceRef.get();
    }

    /** Builds a list row's context menu as a long press does, and picks the entry of that group. */
    static void contextMenu(Activity activity, RecyclerView list, int position, int group) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(" ").append(menu.getItem(i).getGroupId());
        }
        throw new AssertionError("no entry of group " + group + " in" + groups);
    }

    /** The last broadcast of that action, or null. */
    Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    void runUntil(BooleanSupplier condition) throws Exception {
        if (!run(condition, 1000)) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the app for up to rounds of 10 ms, until the condition holds; tells whether it did. */
    boolean run(BooleanSupplier condition, int rounds) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == rounds) {
                return false;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) {
                controller.destroy();
            }
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
