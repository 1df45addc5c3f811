/*
 * Connects a chat component to an MQTT broker and runs the component's scripts when messages
 * arrive. initialize builds the client from "mqtt_uri", resume connects when not connected, and
 * update picks the room topic and the local user's id. Subscribing happens once both a connection
 * and a room exist, triggered by whichever of connect or update comes last. Incoming payloads are
 * split by path segment, and the "read" or "message" script runs unless the sender is the local
 * user. destory disconnects the client and releases it.
 */
package kr.co.ralnodor.devil.market.chat;

import android.content.Context;
import android.util.Log;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class DevilChat extends MarketComponent {
    /**
     * Created in initialize, so resume and update depend on initialize having run first.
     */
    MqttAndroidClient mqttClient;
    /**
     * Topic currently subscribed, or waiting to be subscribed once a connection exists.
     */
    String chat_room_id;
    /**
     * Local user's id; messages that name it as writer or reader are skipped.
     */
    String chat_room_me;

    /**
     * MQTT quality of service 0 delivers each message at most once, with no acknowledgement.
     */
    final int QOS = 0;

    public DevilChat(Context context, JSONObject marketJson) {
        super(context, marketJson);
    }

    @Override
	public void initialize(WildCardMeta meta) {
		super.initialize(meta);

        String serverUrl = marketJson.optString("mqtt_uri");
        // A fresh random client id is generated for each client.
        mqttClient = new MqttAndroidClient(context, serverUrl, MqttClient.generateClientId());
	}

    public void connect(){

        try{

            MqttConnectOptions option = new MqttConnectOptions();
            option.setCleanSession(true);
            // A 3-second keep-alive lets a dropped link be noticed quickly.
            option.setKeepAliveInterval(3);
            option.setAutomaticReconnect(true);

            // With no user context between them, the options would be taken as that context.
            mqttClient.connect(option, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    try{
                        // Subscribes here when update set a room before the connection was up.
                        if(chat_room_id != null && (chat_room_id.isEmpty() == false) )
                            subscribe();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.e("Connection onFailure", throwable.toString());
                }
            });
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void subscribe() {
        try {
            mqttClient.subscribe(chat_room_id, QOS);
            // Each call installs a fresh callback, replacing any earlier one.
            mqttClient.setCallback(new MyMqttCallback());
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public class MyMqttCallback implements MqttCallbackExtended{
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // An automatic reconnect starts a clean session, so the room is subscribed again.
            if(reconnect)
                subscribe();
        }

        @Override
        public void connectionLost(Throwable throwable) {

        }

        @Override
        public void messageArrived(final String topic, final MqttMessage mqttMessage) throws Exception {
            try{
                String body = new String( mqttMessage.getPayload(), "utf-8" );

                // Read receipts are tested first because "/chat/read" also starts with "/chat".
                if(body.startsWith("/chat/read")) {
                    String read_script = marketJson.optString("read");

                    String[] comps = body.split("/");
                    // Splitting "/chat/read/bob" gives ["", "chat", "read", "bob"], so the reader
                    // is at index 3.
                    String reader = comps[3];
                    if(reader.equals(chat_room_me) == false) {
                        // The script receives correspondData and meta but not the message body.
                        meta.jevil.code(
                                JevilInstance.getCurrentInstance().getActivity(),
                                read_script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                    @Override
                                    public void complete(boolean state, String message) {
                                    }
                                });
                    }
                }

                else if(body.startsWith("/chat")) {
                    String message_script = marketJson.optString("message");

                    String[] comps = body.split("/");
                    // For "/chat/alice" the pieces are ["", "chat", "alice"], so the writer is at
                    // index 2.
                    String writer = comps[2];
                    if(writer.equals(chat_room_me) == false) {
                        meta.jevil.code(
                                JevilInstance.getCurrentInstance().getActivity(),
                                message_script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                    @Override
                                    public void complete(boolean state, String message) {
                                    }
                                });

                    }
                }

                // Logs every payload, including ones matching neither prefix, unless an earlier
                // step threw.
                Log.i("MQTT", "message " + topic + "\n" + body);

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

        }
    }

    @Override
    public void created() {
        super.created();
    }

    @Override
    public void update(Context context, JSONObject cmd) {
        super.update(context, cmd);
        String topic = cmd.optString("chat_room_id");
        // Overwritten on every update, and becomes an empty string when cmd lacks the field.
        this.chat_room_me = cmd.optString("chat_room_me");

        // Only changes the subscription when the room id is non-empty and differs from the current
        // one; the earlier topic is unsubscribed.
        if(topic != null && topic.isEmpty() == false && topic.equals(this.chat_room_id) == false) {
            String old_room_id = this.chat_room_id;
            this.chat_room_id = topic;

            // When not connected, only the topic is stored; connect's success handler subscribes
            // to it later.
            if(mqttClient.isConnected() == true) {
                try {
                    if(old_room_id != null)
                        mqttClient.unsubscribe(old_room_id);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                subscribe();
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Connects lazily here, so the first resume starts the connection.
        if(mqttClient.isConnected() == false) {
            connect();
        }

    }

    @Override
    public void pause() {
        // Leaves the connection open; only destory closes it.
        super.pause();
    }

    @Override
    public void destory() {
        super.destory();

        try {
            // Disconnects only a live connection; if that throws, the exception is printed and the
            // release below still runs.
            if(mqttClient != null && mqttClient.isConnected() == true)
                mqttClient.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Unbinds the service and takes the client's receiver off, connected or not.
        if(mqttClient != null)
            mqttClient.unregisterResources();

    }
}
