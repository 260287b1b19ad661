/*
 * Routes messages from the server to the agent's components. start() reads the agent id, builds
 * the agent's own task and event topic names from it, and subscribes to those two topics plus a
 * shared update topic. Each time the subscription is set up, it publishes polls for the
 * application update and the agent's tasks. If the subscriber fails, it logs the error and
 * subscribes again. Incoming messages are sorted by topic: update notifications go to the
 * downloader, and sensor task notifications are parsed, validated and scheduled. Generic
 * notifications either reconfigure SNMP trap receiving, acknowledge a discovery, or run a
 * registered API handler asynchronously and publish its reply.
 */
package net.ixrelia.saymon.agent.backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.ixrelia.saymon.agent.backend.api.APIHandlerResponse;
import net.ixrelia.saymon.agent.backend.api.ErrorResponse;
import net.ixrelia.saymon.agent.backend.api.Handler;
import net.ixrelia.saymon.agent.backend.api.HandlersRegistry;
import net.ixrelia.saymon.agent.backend.message.ApplicationUpdateNotification;
import net.ixrelia.saymon.agent.backend.message.GenericNotification;
import net.ixrelia.saymon.agent.backend.message.MessageFromServer;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskNotification;
import net.ixrelia.saymon.agent.config.SnmpProperties;
import net.ixrelia.saymon.agent.discovery.DiscoveryRunner;
import net.ixrelia.saymon.agent.dto.JsonMap;
import net.ixrelia.saymon.agent.handler.SensorTaskResultPublisher;
import net.ixrelia.saymon.agent.handler.SensorTaskScheduler;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.task.CreateTaskException;
import net.ixrelia.saymon.agent.task.SensorTask;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.ixrelia.saymon.agent.task.TaskValidationResult;
import net.ixrelia.saymon.agent.update.UpdateDownloader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageFromServerHandler {

    private static final Logger logger = LoggerFactory.getLogger(MessageFromServerHandler.class);

    /**
     * Joined with the agent id to form the subscriber group id, so agent id 42 gives the group
     * "Agent-42".
     */
    private static final String messageSubscriberGroupIdPrefix = "Agent-";
    private static final String applicationUpdateTopic = "AGENT_UPDATE";
    /**
     * These prefixes are completed with the agent id in start(), so each agent gets its own
     * topics, for example AGENT_TASKS_42 and AGENT_EVENTS_42.
     */
    private static final String agentTaskTopicPrefix = "AGENT_TASKS_";
    private static final String agentEventTopicPrefix = "AGENT_EVENTS_";
    /**
     * These two generic notification types are handled directly rather than through the handler
     * registry, and both are compared ignoring case.
     */
    private static final String applicationReconfigurationNotificationType = "config-change";
    private static final String networkDiscoveryAcknowledgementNotificationType = "discovery-ack";

    /**
     * Captures the generic list type so that Gson can turn a JSON array into
     * SensorTaskNotification elements; a plain class literal cannot express
     * List<SensorTaskNotification> because of erasure.
     */
    private static final TypeToken<List<SensorTaskNotification>> agentTaskNotificationListType = new TypeToken<List<SensorTaskNotification>>() {
    };

    private final AgentIdDataSource agentIdSource;
    private final Gson gson;
    private final MessagePublisher messagePublisher;
    private final MessageSubscriber messageSubscriber;
    private final UpdateDownloader updateDownloader;
    private final SensorTaskResultPublisher sensorTaskResultPublisher;
    private final SensorTaskScheduler sensorTaskScheduler;
    private final SnmpTrapReceiver snmpTrapReceiver;
    private final DiscoveryRunner discoveryRunner;
    private final HandlersRegistry handlersRegistry;

    /**
     * These three fields are set once in start() and stay null until it runs.
     */
    private String agentId;
    private String agentTaskTopic;
    private String agentEventTopic;

    /**
     * The id and topics must be assigned before listenForServerMessages runs, because it builds
     * both the topic list and the group id from these fields.
     */
    public void start() {
        this.agentId = agentIdSource.agentId();
        this.agentTaskTopic = agentTaskTopicPrefix + agentId;
        this.agentEventTopic = agentEventTopicPrefix + agentId;
        listenForServerMessages();
    }

    private void listenForServerMessages() {
        // The update topic is shared by all agents; the task and event topics are specific to this
        // agent.
        List<String> topics = Arrays.asList(applicationUpdateTopic, agentTaskTopic, agentEventTopic);
        String messageSubscriberGroupId = messageSubscriberGroupIdPrefix + this.agentId;
        // Uses the short subscribe overload, which polls with a one-second timeout and never asks
        // to stop on its own.
        messageSubscriber.subscribe(
                messageSubscriberGroupId,
                topics,
                subscription -> {
                    // Runs each time a subscription is established, including after a
                    // re-subscribe, so both polls are sent again every time.
                    messagePublisher.publish(new Poll.ApplicationUpdate(agentId));
                    messagePublisher.publish(new Poll.AgentTasks(agentId));
                },
                this::handleMessage,
                ex -> {
                    logger.warn("Message subscriber failed. Try to re-subscribe.", ex);
                    // Calls this method again with the same group id and topics, so the subscriber
                    // is restarted straight after each failure.
                    listenForServerMessages();
                });
    }

    /**
     * Topic names are compared ignoring case. Any exception, including a null body, is logged
     * with its stack trace and goes no further; the message then returns false, else true.
     */
    private boolean handleMessage(MessageFromServer message) {
        try {
            String topic = message.topic();
            if (applicationUpdateTopic.equalsIgnoreCase(topic)) {
                handleApplicationUpdateNotification(message);
            } else if (agentTaskTopic.equalsIgnoreCase(topic)) {
                handleSensorTaskNotifications(message);
            } else if (agentEventTopic.equalsIgnoreCase(topic)) {
                handleGenericNotification(message);
            } else {
                // A message on an unknown topic is only logged, and handleMessage still returns
                // true for it.
                logger.atWarn()
                        .addKeyValue("kafka.topic", message.topic())
                        .log("Received unexpected message on unknown topic {}.", message);
            }
        } catch (Exception ex) {
            logger.atWarn()
                    .addKeyValue("kafka.topic", message.topic())
                    .setCause(ex)
                    .log("Failed to handle message {}.", message);
            return false;
        }
        return true;
    }

    private void handleSensorTaskNotifications(MessageFromServer message) {
        // Leading whitespace is stripped so the first character shows the shape: "[" means a list
        // of tasks and "{" means a single task. Any other start, including an empty body, is
        // logged and skipped.
        String json = message.body().stripLeading();
        if (json.startsWith("[")) {
            // An array goes to the list overload, which ends in schedule(); an object goes to the
            // single-task overload, which ends in scheduleOnce().
            List<SensorTaskNotification> taskNotifications = gson.fromJson(json, agentTaskNotificationListType);
            handleSensorTaskNotifications(taskNotifications);
        } else if (json.startsWith("{")) {
            SensorTaskNotification taskNotification = gson.fromJson(json, SensorTaskNotification.class);
            handleSensorTaskNotification(taskNotification);
        } else {
            logger.warn("Received Invalid message - will be skipped");
            logger.debug("{}", message);
        }
    }

    /**
     * Converts one notification, then validates and schedules it. If validation fails, the error
     * message is wrapped in an IllegalArgumentException and reported through
     * sensorTaskResultPublisher, and the task is not scheduled.
     */
    private void handleSensorTaskNotification(SensorTaskNotification taskNotification) {
        try {
            SensorTask task = SensorTask.from(taskNotification);
            TaskValidationResult validationResult = task.validate();
            if (!validationResult.isOk()) {
                logger.atInfo()
                        .addKeyValue("task", task)
                        .log("Sensor task validation failed {}.", validationResult.getErrorMessage());
                sensorTaskResultPublisher.handleError(task, new IllegalArgumentException(validationResult.getErrorMessage()));
                return;
            }
            sensorTaskScheduler.scheduleOnce(task);
        } catch (Exception ex) {
            logger.warn("Failed to parse sensor task {}. {}", taskNotification, ex.getMessage());
            // Only a CreateTaskException carries the task, so only that failure can be reported
            // back; any other exception is just logged.
            if (ex instanceof CreateTaskException createTaskException) {
                sensorTaskResultPublisher.handleError(createTaskException.getTask(), createTaskException.getCause());
            }
        }
    }

    /**
     * Builds the whole list to schedule: the agent watchdog task first, then each notification
     * that converts and validates. A bad entry is reported or logged and skipped, and the rest are
     * still processed. For example, three notifications of which one fails validation give three
     * tasks: the watchdog plus two. An empty list schedules the watchdog alone.
     */
    private void handleSensorTaskNotifications(List<SensorTaskNotification> taskNotifications) {
        List<SensorTask> tasks = new ArrayList<>(taskNotifications.size());
        // The agent builds this task itself instead of receiving it from the server; it uses the
        // agent id and the watchdog type's own scheduling period.
        SensorTask selfMonitoringTask = new SensorTask(
                SensorTaskType.AGENT_WATCHDOG,
                agentId,
                "obj",
                null,
                SensorTaskType.AGENT_WATCHDOG.getSchedulingPeriod(),
                null,
                null
        );
        logger.atDebug().addKeyValue("task", selfMonitoringTask).log("Implicitly add self monitoring task.");
        tasks.add(selfMonitoringTask);

        for (SensorTaskNotification taskNotification : taskNotifications) {
            try {
                SensorTask task = SensorTask.from(taskNotification);
                TaskValidationResult validationResult = task.validate();
                if (!validationResult.isOk()) {
                    logger.atInfo()
                            .addKeyValue("task", task)
                            .log("Sensor task validation failed {}.", validationResult.getErrorMessage());
                    sensorTaskResultPublisher.handleError(task, new IllegalArgumentException(validationResult.getErrorMessage()));
                    continue;
                }
                tasks.add(task);
            } catch (Exception ex) {
                logger.warn("Failed to parse sensor task {}. {}", taskNotification, ex.getMessage());
                if (ex instanceof CreateTaskException createTaskException) {
                    sensorTaskResultPublisher.handleError(createTaskException.getTask(), createTaskException.getCause());
                }
            }
        }
        // Called once with the full list, even when every task from the server was rejected.
        sensorTaskScheduler.schedule(tasks);
    }

    private void handleApplicationUpdateNotification(MessageFromServer message) {
        // The whole body is parsed as one update notification; a parse error propagates up to
        // handleMessage, which logs it and returns false.
        ApplicationUpdateNotification updateNotification = gson.fromJson(message.body(), ApplicationUpdateNotification.class);
        updateDownloader.handleUpdateRequest(updateNotification);
    }

    private void handleGenericNotification(MessageFromServer message) {
        GenericNotification notification = gson.fromJson(message.body(), GenericNotification.class);
        // The type is checked against the two built-in types first; only after that is the handler
        // registry consulted.
        String notificationType = notification.type();
        if (applicationReconfigurationNotificationType.equalsIgnoreCase(notificationType)) {
            // The body's string map becomes the new SNMP properties for the trap receiver.
            JsonMap request = new JsonMap(notification.body());
            SnmpProperties snmpProperties = new SnmpProperties(request.getStringMap());
            snmpTrapReceiver.reconfigure(snmpProperties);
        } else if (networkDiscoveryAcknowledgementNotificationType.equalsIgnoreCase(notificationType)) {
            JsonMap request = new JsonMap(notification.body());
            // A discovery is acknowledged only when the body contains a string discoveryId;
            // otherwise nothing happens.
            request.getStringField("discoveryId").ifPresent(discoveryRunner::acknowledgeDiscovery);
        } else {
            // Any other type is looked up as a registered API handler, and a null result means the
            // type is unknown.
            Handler<?> handler = handlersRegistry.lookupHandler(notificationType);
            if (handler == null) {
                logger.atWarn()
                        .addKeyValue("kafka.topic", message.topic())
                        .log("Received generic notification with unknown type {}.", message);
                return;
            }
            // The handler runs on CompletableFuture's default async executor, so this method
            // returns without waiting. Its exceptions are caught inside the task and never reach
            // handleMessage.
            CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            // A missing body is replaced with an empty map, so the handler always
                            // receives a non-null request.
                            JsonMap request = Optional.ofNullable(notification.body())
                                    .map(JsonMap::new)
                                    .orElse(new JsonMap(Map.of()));
                            Object response = handler.apply(request);
                            // No reply when the request expects none or the handler returns nothing
                            if (notification.requestId() == null || response == void.class) {
                                return null;
                            }
                            // A successful reply carries the handler's response and no error,
                            // keyed by the notification's request id.
                            return new APIHandlerResponse(agentId, notification.requestId(), response, null);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            // An error is sent as a reply only when the request has an id; the
                            // exception's class name and message make up the ErrorResponse.
                            if (notification.requestId() != null) {
                                ErrorResponse err = new ErrorResponse(e.getClass().getName(), e.getMessage());
                                return new APIHandlerResponse(agentId, notification.requestId(), null, err);
                            }
                            return null;
                        }
                    })
                    .thenAcceptAsync(response -> {
                        // A null result means no reply is due, so nothing is published.
                        if (response != null) {
                            messagePublisher.publish(response);
                        }
                    });
        }
    }

    /**
     * Only stores the collaborators; the agent id and topics are not resolved until start() is
     * called.
     */
    public MessageFromServerHandler(
            AgentIdDataSource agentIdSource,
            Gson gson,
            MessagePublisher messagePublisher,
            MessageSubscriber messageSubscriber,
            UpdateDownloader updateDownloader,
            SensorTaskResultPublisher sensorTaskResultPublisher,
            SensorTaskScheduler sensorTaskScheduler,
            SnmpTrapReceiver snmpTrapReceiver,
            DiscoveryRunner discoveryRunner,
            HandlersRegistry handlersRegistry
    ) {
        this.agentIdSource = agentIdSource;
        this.gson = gson;
        this.messagePublisher = messagePublisher;
        this.messageSubscriber = messageSubscriber;
        this.updateDownloader = updateDownloader;
        this.sensorTaskResultPublisher = sensorTaskResultPublisher;
        this.sensorTaskScheduler = sensorTaskScheduler;
        this.snmpTrapReceiver = snmpTrapReceiver;
        this.discoveryRunner = discoveryRunner;
        this.handlersRegistry = handlersRegistry;
    }
}
