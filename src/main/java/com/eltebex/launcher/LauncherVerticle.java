/*
 * Tracks cluster members in a map keyed by member UUID string. Each entry holds the member's host,
 * port and uuid, plus a "data" object that members can update over the event bus. Join, leave and
 * update events are pushed to browser clients through SockHandler, and each new client gets every
 * known member replayed. It reads the cluster manager from Init.mgr, so it must be deployed after
 * that field is set.
 */
package com.eltebex.launcher;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LauncherVerticle extends AbstractVerticle implements Handler<Message<JsonObject>> {

    protected static final Logger logger = LoggerFactory.getLogger(LauncherVerticle.class);

    public Map<String, JsonObject> members = new ConcurrentHashMap<>();
    public SockHandler sh;
    public void setSh(SockHandler sh){
        this.sh=sh;
        // Runs on each new connection and sends every member as its own "member.add" message.
        this.sh.onAddClient(s->members.values().forEach(m->{
            s.send("member.add", m.encodePrettily());
        }));
    }
    @Override
    public void start() {

        vertx.eventBus().consumer("launcher", this);

        Cluster cluster = Init.mgr.getHazelcastInstance().getCluster();

        cluster.getMembers().forEach(me -> {
            addMember(me);
        });

        // The local node must already be in the map under its node id; otherwise get returns null
        // and start fails.
        members.get(Init.mgr.getNodeId()).put("data", new JsonObject().put("name", "launcher").put("since", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));

        cluster.addMembershipListener(new MembershipListener() {

            @Override
            public void memberAdded(MembershipEvent me) {
                logger.info("add: " + me.getMember().getUuid().toString());
                addMember(me.getMember());
            }

            @Override
            public void memberRemoved(MembershipEvent me) {
                logger.info("rem: " + me.getMember().getUuid().toString());

                members.remove(me.getMember().getUuid().toString());
                if (sh != null) {
                    sh.send("member.rem", me.getMember().getUuid().toString());
                }
            }

        });

        // Publishes an empty JSON object to "launcher.client".
        vertx.eventBus().publish("launcher.client", new JsonObject().encodePrettily());


    }

    /**
     * Replaces any entry with the same uuid, which also drops that entry's "data".
     */
    public void addMember(Member me) {



        JsonObject member = new JsonObject().put("address", new JsonObject().put("host", me.getAddress().getHost()).put("port", me.getAddress().getPort())).put("uuid", me.getUuid().toString());

        members.put(me.getUuid().toString(), member);
        if (sh != null) {
            sh.send("member.add", member.encodePrettily());
        }

    }

    @Override
    public void handle(Message<JsonObject> e) {
        // Messages need an "action" header, because a switch on a null string throws. Other
        // actions are ignored.
        switch (e.headers().get("action")) {
            case "updateData":
                if (members.containsKey(e.body().getString("uuid"))) {

                    // The whole message body becomes the member's "data"; bodies naming an unknown
                    // uuid are dropped without a reply.
                    members.get(e.body().getString("uuid")).put("data", e.body());

                    if (sh != null) {
                        sh.send("member.upd", members.get(e.body().getString("uuid")).encodePrettily());
                    }
                }
                break;
            case "get":
                JsonArray ja = new JsonArray();
                members.values().forEach(v -> ja.add(v));
                // Replies with all members as a JSON array, including each member's "data" when it
                // has one.
                e.reply(ja);

                break;

        }

    }

}
