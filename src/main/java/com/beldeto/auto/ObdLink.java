package com.beldeto.auto;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The link to an ELM327 adapter over Wi-Fi (TCP). A command is written with CR and its reply read
 * up to the '>' prompt within CommandPolicy.timeoutMillis; every command is journaled through
 * CloudSync.recordCommand.
 */
final class ObdLink {
    private final CloudSync cloud; private volatile Socket socket;

    ObdLink(CloudSync cloud) { this.cloud = cloud; }

    /** Connects to the "host:port" the user typed, begins a journal session and runs the start-up commands. */
    synchronized String connect(String address) throws IOException {
        close();
        String typed = address == null ? "" : address.trim(); int colon = typed.lastIndexOf(':'), port;
        try { port = Integer.parseInt(typed.substring(colon + 1)); } catch (NumberFormatException e) { port = 0; }
        if (colon < 1 || port < 1 || port > 65535) throw new IOException("请按“主机:端口”输入适配器地址");
        Socket s = new Socket();
        try { s.connect(new InetSocketAddress(typed.substring(0, colon), port), 5000); }
        catch (IOException e) { s.close(); throw new IOException("无法连接适配器，请检查 Wi-Fi 与地址"); }
        socket = s; cloud.beginSession(null);
        StringBuilder replies = new StringBuilder();
        for (String command : new String[] {"ATZ", "ATE0", "0100"}) replies.append(command).append(": ").append(send(command)).append('\n');
        return replies.toString().trim();
    }

    synchronized String send(String command) throws IOException {
        Socket s = socket; if (s == null) throw new IOException("请先连接适配器");
        String cmd = command == null ? "" : command.trim().toUpperCase(Locale.US);
        long start = System.currentTimeMillis(), deadline = start + CommandPolicy.timeoutMillis(cmd);
        StringBuilder reply = new StringBuilder(); String error = null;
        try {
            s.getOutputStream().write((cmd + "\r").getBytes(StandardCharsets.US_ASCII)); InputStream in = s.getInputStream();
            for (int c; ; reply.append((char) c)) {
                long left = deadline - System.currentTimeMillis(); if (left <= 0) throw new SocketTimeoutException();
                s.setSoTimeout((int) left); c = in.read();
                if (c < 0) throw new IOException("适配器已断开"); if (c == '>') break;
            }
        } catch (SocketTimeoutException e) { error = cmd + " 等待适配器响应超时"; }
        catch (IOException e) { error = e.getMessage() == null ? "适配器通信失败" : e.getMessage(); }
        String text = reply.toString().replace('\r', '\n').trim();
        cloud.recordCommand(cmd, text, error, System.currentTimeMillis() - start);
        if (error != null) throw new IOException(error);
        return text;
    }

    /** Mode 04 only with the engine off: 010C must answer zero rpm on every line. */
    synchronized String clearCodes() throws IOException {
        if (!EmissionGuard.onlyZero(send("010C"), "410C0000")) throw new IOException("请先熄火（发动机转速须为 0）再清除故障码");
        return send("04");
    }

    /** The EVAP leak test needs a CAN protocol and test 01 of mode 08 to be supported. */
    synchronized String evapTest() throws IOException {
        if (!EvapGuard.canProtocol(send("ATDPN"))) throw new IOException("EVAP 泄漏测试仅支持 CAN 协议车辆");
        if (!EvapGuard.supportsTest(send("0800"))) throw new IOException("该车辆不支持 EVAP 泄漏测试");
        return send("0801");
    }

    /** Not synchronized, so closing from the UI thread also ends a command that is waiting. */
    void close() { Socket s = socket; socket = null; if (s != null) try { s.close(); } catch (IOException ignored) {} }
}
