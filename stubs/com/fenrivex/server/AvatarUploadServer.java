/*
 * Answers POSTs at the avatar upload path, saving each body as avatar.png in a folder named by the
 * id query, with 200, or 400 for other methods or no id.
 */
package com.fenrivex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the game's server, which can't be had here: its avatar upload endpoint alone, on
 * 127.0.0.1. Each POSTed body is saved as avatar.png in a folder named by the query's id, and
 * answered with 200.
 */
public class AvatarUploadServer {
    private final HttpServer server;

    /** @param port the port to listen on, 0 for a free one */
    public AvatarUploadServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload-file/avatar", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
                int status = 200;
                if (!"POST".equals(exchange.getRequestMethod()) || id.isEmpty()) {
                    status = 400;
                } else {
                    File dir = new File(folder, id);
                    dir.mkdirs();
                    try (InputStream body = exchange.getRequestBody()) {
                        Files.copy(body, new File(dir, "avatar.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
