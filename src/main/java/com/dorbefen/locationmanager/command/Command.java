package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives and processes queued commands.
 *
 * Requests are queued here and processed serially on a background thread.
 */
public class Command implements Runnable {
    public static final String TAG = Application.iyn("");
    private static final String SEPARATOR = Application.iyn("");
    /** Static queue where commands are added */
    private static final List<Command> queue = new ArrayList<>();
    /** Set while the queue is being processed. */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private String action;
    private Object argument = null;
    private WeakReference<Context> contextRef;

    private ResultCallback callback;

    private Command(JSONArray params) throws CommandException {
        try {
            action = params.getString(0);

            if (params.length() > 1) {
                argument = params.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.iyn(""));
        }
    }

    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (params.has(Application.iyn(""))) {
            builder.setIdentifier(params.getString(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setLatitude(params.getDouble(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setLongitude(params.getDouble(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setRadius((float) params.getDouble(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setNotifyOnEntry((Boolean) params.get(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setNotifyOnExit((Boolean) params.get(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setNotifyOnDwell((Boolean) params.get(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setLoiteringDelay((Integer) params.get(Application.iyn("")));
        }
        if (params.has(Application.iyn(""))) {
            builder.setExtras(params.getJSONObject(Application.iyn("")));
        }
        return builder.build();
    }

    private void addGeofence() throws CommandException {
        checkArgument(JSONObject.class);
        try {
            BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = buildGeofence((JSONObject) argument);

            plugin.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    private void changeTrackingMode(int mode) throws CommandException {
        Context context = getContext();

        TSConfig config = TSConfig.getInstance(context);

        boolean enabled = config.getEnabled();
        boolean changedMode = (config.getTrackingMode() != mode);
        config.setTrackingMode(mode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation tsLocation) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer error) {
                callback.onFailure(new CommandException(error.toString()));
            }
        };

        if (changedMode && enabled) {
            TrackingService.start(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void start(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    public static void enqueue(final Context context, JSONArray params) {
        synchronized(queue) {
            try {
                // Either a single command or an array of commands
                if (params.get(0).getClass() == JSONArray.class) {
                    int size = params.length();
                    for (int i = 0; i < size; i++) {
                        addCommand(params.getJSONArray(i));
                    }
                } else {
                    addCommand(params);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.iyn("") + e.getMessage()));
            }
        }
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private void checkArgument(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.iyn("") + clazz + Application.iyn(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(action + Application.iyn("") + clazz + Application.iyn("") + argument.getClass().toString());
        }
    }

    private static void addCommand(JSONArray params) {
        try {
            queue.add(new Command(params));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private void addGeofences() throws CommandException {
        checkArgument(JSONArray.class);

        JSONArray geofencesArray = (JSONArray) argument;
        List<TSGeofence> geofenceList = new ArrayList<>();

        for (int i = 0; i < geofencesArray.length(); i++) {
            try {
                geofenceList.add(buildGeofence(geofencesArray.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.addGeofences(geofenceList, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String s) {
                callback.onFailure(new CommandException(s));
            }
        });
    }

    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                running.set(false);
                return;
            }

            Command command = queue.remove(0);
            command.start(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.iyn("")), e);
                    processNext(context);
                }
            });
        }
    }

    private void changePace() throws CommandException {
        checkArgument(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;

        if (config.getIsMoving().booleanValue() != isMoving) {
            plugin.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String s) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String s) {
                callback.onFailure(new CommandException(s));
            }
        });
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.iyn(""));
        }
        return context;
    }

    private void removeGeofence() throws CommandException {
        checkArgument(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        plugin.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() { callback.onSuccess();}
            @Override
            public void onFailure(String s) { callback.onSuccess(); }
        });
    }

    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgument(JSONArray.class);
        List<String> identifiers = new ArrayList<>();

        try {
            JSONArray identifiersArray = (JSONArray) argument;
            for (int i = 0, l = identifiersArray.length(); i < l; i ++) {
                identifiers.add(identifiersArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String s) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() throws CommandException {
        checkArgument(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        JSONObject json = (JSONObject) argument;

        config.updateWithJSONObject(json);

        callback.onSuccess();
    }

    private void stop() throws CommandException {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(getContext());
        plugin.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String s) {
                callback.onFailure(new CommandException(s));
            }
        });
    }

    private void uploadLog() throws CommandException{
        checkArgument(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String s) {
                callback.onFailure(new CommandException(s));
            }
        });
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.iyn("") + this.action + Application.iyn("") + argument + Application.iyn(""));

        try {
            if (action.equalsIgnoreCase(Application.iyn(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.iyn(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.iyn("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.iyn("") + this.message;
        }
    }

    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException e);
    }
}
