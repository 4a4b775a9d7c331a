/*
 * Works out how the device is connected, its LAN address, subnet and Wi-Fi name, and shows them in
 * a Compose card that tells the user whether a peer can reach them. readNetState builds an
 * immutable NetState snapshot from ConnectivityManager, getLanIp and readSsid. NetInfoCard only
 * renders that snapshot, so new values appear only if the caller calls readNetState again inside
 * onRefresh. When the Wi-Fi name cannot be read, the card offers a tap that requests
 * location-related permissions and then calls onRefresh.
 */
package com.ixvanor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvanor.app.ui.theme.BrandOrange

/** 当前网络状态 */
data class NetState(
    val kind: String,          // "WiFi" / "移动数据" / "以太网" / "无网络" / "VPN" / "未知"
    val ssid: String?,         // WiFi 名称(需定位权限才可读)
    val ip: String?,           // 本机局域网 IP
    val subnet: String?,       // 网段前缀 a.b.c.x
    val hint: String           // 给用户的人话提示(中文)
)

/** 读取当前网络状态 */
fun readNetState(context: Context): NetState {
    val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * A missing connectivity service or no active network leaves caps null, which the first branch
     * below reports as no network.
     */
    val net = cm?.activeNetwork
    val caps = if (cm != null && net != null) cm.getNetworkCapabilities(net) else null
    /**
     * Branch order decides the label when a network has several transports: a Wi-Fi network that
     * also carries the VPN transport is labelled WiFi, because Wi-Fi is tested first.
     */
    val kind = when {
        caps == null -> "无网络"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "未知"
    }
    val ip = getLanIp()
    val ssid = readSsid(context)
    val seg = ip?.split(".")?.take(3)?.takeIf { it.size == 3 }?.joinToString(".")
    val subnet = seg?.let { "$it.x" }
    /**
     * Cellular is checked first, so its message wins even when an IP was found. The advice naming
     * the SSID is reached only when both an IP and an SSID exist.
     */
    val hint = when {
        kind == "移动数据" ->
            "你现在用的是移动数据（4G/5G），没有局域网地址——对方连不到你，请先连同一个 WiFi"
        ip == null ->
            "没有局域网地址：可能没连 WiFi，或 WiFi 没分配 IP"
        ssid == null && kind == "WiFi" ->
            "已连 WiFi，但读不到 WiFi 名称（可点下方授权）；请和对方核对网段是否一致"
        ssid == null ->
            "当前连接方式：$kind；请和对方核对网段是否一致（前三段相同）"
        else ->
            "让对方也连「$ssid」，并核对两台设备的网段一致（前三段相同）"
    }
    return NetState(kind, ssid, ip, subnet, hint)
}

/** 读当前 WiFi 的 SSID(需定位权限;读不到返回 null) */
@Suppress("DEPRECATION")
private fun readSsid(context: Context): String? {
    return try {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val raw = wm.connectionInfo?.ssid ?: return null
        // Blank values, the "<unknown ssid>" marker and values starting with "0x" all count as
        // unreadable. Otherwise the surrounding quotes are trimmed, so "\"Home\"" becomes Home.
        if (raw.isBlank() || raw == "<unknown ssid>" || raw.startsWith("0x")) null
        else raw.trim('"')
    } catch (_: Throwable) {
        null
    }
}

/**
 * 网络状态卡片(连接方式 / WiFi / IP / 网段 / 人话提示)。
 */
@Composable
fun NetInfoCard(
    state: NetState,
    modifier: Modifier = Modifier,
    showHint: Boolean = true,
    onRefresh: () -> Unit = {}
) {
    val context = LocalContext.current
    // The result callback ignores which permissions were granted and always calls onRefresh, so
    // the caller re-reads state whether or not the user allowed them.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onRefresh() }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF4EE), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0x33F67C40), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "我的网络（先确认和对方在同一个 WiFi）",
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF9A7F72)
        )
        NetRow("连接方式", state.kind)
        NetRow("WiFi 名称", state.ssid ?: "未获取")
        NetRow("本机 IP", state.ip ?: "无")
        NetRow("网段", state.subnet ?: "无")
        // The permission prompt appears only on a Wi-Fi connection whose name could not be read.
        // On cellular, ethernet or no network it is never shown.
        if (state.ssid == null && state.kind == "WiFi") {
            Text(
                "点此读取 WiFi 名称（需允许定位权限，仅用于读取网络名）",
                fontSize = 10.sp,
                color = BrandOrange,
                modifier = Modifier.clickable {
                    val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    // On API 33 and above, NEARBY_WIFI_DEVICES is also requested alongside fine
                    // location.
                    if (Build.VERSION.SDK_INT >= 33) {
                        perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    }
                    // 只申请尚未授予的权限;都已授予则直接刷新
                    val missing = perms.filter {
                        context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) onRefresh()
                    else permLauncher.launch(missing.toTypedArray())
                }
            )
        }
        // Lets a caller hide the hint, for example when it shows the same advice elsewhere.
        if (showHint) {
            Text(state.hint, fontSize = 10.sp, color = Color(0xFF8A6B5C))
        }
    }
}

/**
 * Lays out one label-value pair. The fixed 62 dp label width keeps the values aligned in a column,
 * and the monospace font makes address digits line up across rows.
 */
@Composable
private fun NetRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            fontSize = 11.sp,
            color = Color(0xFF9A7F72),
            modifier = Modifier.width(62.dp)
        )
        Text(
            value,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            color = Color(0xFF211A16)
        )
    }
}

/**
 * 本机局域网 IPv4：第一个已启用、非回环网卡上的 IPv4 地址；没有时返回 null。
 * 系统属性 ixvanor.lanIp 给出时直接用它（测试与本机运行指向回环地址）。
 */
fun getLanIp(): String? {
    System.getProperty("ixvanor.lanIp")?.let { return it }
    return runCatching {
        java.net.NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is java.net.Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull()
}

/** 当前局域网地址（每次读取都重新取）。 */
@get:JvmName("currentLanIp")
val lanIp: String? get() = getLanIp()
