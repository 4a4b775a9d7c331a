/*
 * Announces and discovers shared projects on the local network through UDP broadcast. A host calls
 * startShareBeacon, whose daemon thread sends one prefixed JSON datagram to every broadcast
 * address once per BEACON_INTERVAL_MS. A client calls startBeaconListener, whose daemon thread
 * receives on BEACON_PORT, keys entries by url and reports the current list through onChange. Both
 * return a BeaconHandle, and its stopped() check ends the loops between sends, sleeps and receive
 * timeouts.
 */
package com.ixvanor.app

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Listeners drop any datagram on the port that lacks this prefix.
 */
private const val BEACON_PREFIX = "IXVANOR_BC|"

public const val BEACON_PORT: Int = 45678

private const val BEACON_INTERVAL_MS = 2_000L

private const val BEACON_TTL_MS = 15_000L

/**
 * 计算所有可能的广播地址：
 * - 本机子网广播地址（如 192.168.31.255）
 * - 全局广播 255.255.255.255
 */
private fun broadcastAddresses(): List<String> {
    val list = mutableListOf<String>()
    // 子网广播地址
    val ip = lanIp
    if (ip != null) {
        val prefix = ip.split(".").take(3).takeIf { it.size == 3 }?.joinToString(".")
        if (prefix != null && prefix != "0.0.0") list.add("$prefix.255")
    }
    // 全局广播
    list.add(System.getProperty("ixvanor.broadcast", "255.255.255.255"))
    // distinct removes the duplicate when the subnet address is also 255.255.255.255.
    return list.distinct()
}

/**
 * 主持端：每 2 秒向局域网广播一次分享地址 + 项目信息。
 */
public fun startShareBeacon(
    url: String,
    name: String,
    frames: Int,
    uuid: String,
): BeaconHandle {
    val handle = BeaconHandle()
    val payload = JSONObject().apply {
        put("url", url)
        put("name", name)
        put("frames", frames)
        put("uuid", uuid)
    }.toString()
    val msg = "$BEACON_PREFIX$payload".toByteArray(Charsets.UTF_8)
    // Targets are computed once here, so an IP change after start does not reach the sending loop.
    val targets = broadcastAddresses()

    val thread = Thread {
        while (!handle.stopped()) {
            // 向每个广播地址发送一次
            for (addr in targets) {
                if (handle.stopped()) break
                try {
                    // Each send opens and closes its own socket, and errors are swallowed, so one
                    // failing address never stops the others or the loop.
                    DatagramSocket().use { sock ->
                        sock.broadcast = true
                        sock.send(DatagramPacket(msg, msg.size, InetAddress.getByName(addr), BEACON_PORT))
                    }
                } catch (e: Exception) {}
            }
            try {
                Thread.sleep(BEACON_INTERVAL_MS)
            } catch (e: InterruptedException) { break }
        }
    }
    // As a daemon thread, it does not keep the process alive.
    thread.isDaemon = true
    thread.start()
    return handle
}

/**
 * 客户端：持续监听局域网广播，收到分享地址时回调。
 * 内部维护一个超时 Map，自动剔除超过 BEACON_TTL_MS 未刷新的条目。
 */
public fun startBeaconListener(
    onChange: (List<BeaconInfo>) -> Unit,
): BeaconHandle {
    val handle = BeaconHandle()
    val beaconsMap = LinkedHashMap<String, BeaconInfo>()  // url -> info

    val thread = Thread {
        while (!handle.stopped()) {
            try {
                // If binding or setup fails, the outer catch waits one second and retries until
                // the handle is stopped.
                DatagramSocket(BEACON_PORT).use { sock ->
                    sock.broadcast = true
                    // With a two-second timeout, receive returns often enough to check stopped()
                    // and to prune stale entries.
                    sock.soTimeout = 2_000
                    // Longer datagrams are truncated to 4096 bytes, their JSON fails to parse, and
                    // they are skipped.
                    val buf = ByteArray(4096)
                    while (!handle.stopped()) {
                        try {
                            val pkt = DatagramPacket(buf, buf.size)
                            sock.receive(pkt)
                            val raw = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                            if (raw.startsWith(BEACON_PREFIX)) {
                                val json = runCatching {
                                    JSONObject(raw.removePrefix(BEACON_PREFIX))
                                }.getOrNull() ?: continue
                                val url = json.optString("url")
                                if (url.isNotBlank()) {
                                    val info = BeaconInfo(
                                        url,
                                        json.optString("name", "共享项目"),
                                        json.optInt("frames", 0),
                                        json.optString("uuid", ""),
                                    )
                                    // Only a url not seen before triggers onChange. A repeat
                                    // beacon replaces the stored info silently, and the ts of that
                                    // stored info is what pruning measures against.
                                    val isNew = beaconsMap[url] == null
                                    beaconsMap[url] = info
                                    // onChange runs on the listener thread and receives a copy of
                                    // the list, not the map itself.
                                    if (isNew) onChange(beaconsMap.values.toList())
                                }
                            }
                        } catch (e: SocketTimeoutException) {
                            // 接收超时时清理过期条目
                            pruneAndNotify(beaconsMap, onChange)
                        } catch (e: Exception) {
                            if (handle.stopped()) break
                        }
                    }
                }
            } catch (e: Exception) {
                if (handle.stopped()) break
                try { Thread.sleep(1_000) } catch (e: InterruptedException) { break }
            }
        }
    }
    thread.isDaemon = true
    thread.start()
    return handle
}

/**
 * Removes entries whose age exceeds BEACON_TTL_MS. For example, with a 15000 ms TTL, an entry
 * stamped 14000 ms ago stays and one stamped 16000 ms ago is removed. onChange fires only when at
 * least one entry was removed.
 */
private fun pruneAndNotify(
    map: LinkedHashMap<String, BeaconInfo>,
    onChange: (List<BeaconInfo>) -> Unit,
) {
    val now = System.currentTimeMillis()
    // 有条目超过 BEACON_TTL_MS 未刷新时才通知
    if (map.entries.removeAll { now - it.value.ts > BEACON_TTL_MS }) {
        onChange(map.values.toList())
    }
}
