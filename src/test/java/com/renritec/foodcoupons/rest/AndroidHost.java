/*
 * Drives Robolectric's main looper and its recorded service starts, so tests can run screens end
 * to end. startBackend brings up the backend server first. runServices turns recorded
 * WorkerService starts into startCommand calls and waits on the service's futures through
 * reflection. waitFor and idleFor let results posted to the main looper arrive.
 */
package com.renritec.foodcoupons.rest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renritec.foodcoupons.rest.service.MultiThreadService;
import com.renritec.foodcoupons.rest.service.WorkerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Test support: plays the part of Android for the request pipeline. Robolectric records
 * startService without running the service; runServices runs the recorded WorkerService intents
 * the way Android would and lets the replies reach the listeners on the main looper.
 */
public final class AndroidHost {

	private AndroidHost() {
	}

	/** Starts the backend stand-in (stubs/backend); starting it again does nothing. */
	public static void startBackend() {
		backend.BackendServer.start();
	}

	/**
	 * Lets the main looper run until the condition holds: loaders and images arrive from threads of
	 * their own. Gives up after 5 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		try {
			// 500 passes of 10 ms sleep give about 5 s of wall time. Each pass idles first, so a
			// condition already met costs no sleep.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.getAsBoolean()) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("the screen never got there");
	}

	/** Lets the main looper run for ms of (Robolectric) time. */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs every WorkerService intent started so far (and those started by listeners meanwhile)
	 * on one service instance, waits until its worker threads are done and idles the main looper
	 * so the results reach the listeners. Gives up after 30 s.
	 */
	public static void runServices() {
		long deadline = System.currentTimeMillis() + 30000;
		ServiceController<WorkerService> controller = null;
		int startId = 0;
		try {
			while (true) {
				// Idling first lets callbacks on the main looper record their startService calls
				// before the queue is drained.
				shadowOf(Looper.getMainLooper()).idle();
				Intent intent;
				while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					if (intent.getComponent() == null
							|| !WorkerService.class.getName().equals(intent.getComponent().getClassName())) {
						// Intents for other services are taken off the queue and dropped.
						continue;
					}
					if (controller == null) {
						// One instance serves every intent, as with a started service that keeps
						// running between commands.
						controller = Robolectric.buildService(WorkerService.class, intent).create();
					}
					// Start ids count up from 1 in the order the intents were recorded.
					controller.withIntent(intent).startCommand(0, ++startId);
				}
				// With no controller there is nothing to wait for.
				if (controller == null || allDone(controller.get())) {
					shadowOf(Looper.getMainLooper()).idle();
					// A listener may have started more requests while results were delivered;
					// continuing drains and runs them.
					if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
						return;
					}
					continue;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("WorkerService requests still running after 30 s");
				}
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			if (controller != null) {
				((ExecutorService) field(controller.get(), "executor")).shutdown();
				controller.destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean allDone(MultiThreadService service) {
		// Reads MultiThreadService's private fields by reflection, so these names must match its
		// declarations.
		for (Future<?> future : (List<Future<?>>) field(service, "pendingFutures")) {
			if (!future.isDone()) {
				return false;
			}
		}
		return true;
	}

	private static Object field(MultiThreadService service, String name) {
		try {
			// getDeclaredField does not search superclasses, so the lookup is made on
			// MultiThreadService itself, not the runtime subclass.
			Field field = MultiThreadService.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
