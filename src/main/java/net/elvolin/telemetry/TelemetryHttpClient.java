/*
 * Posts a JSON batch to an endpoint and maps the outcome to a DeliveryResult. Its shouldDequeue
 * flag tells the caller whether to drop the batch. Network errors, timeouts and any other
 * exception count as retryable, and response bodies are discarded.
 */
package net.elvolin.telemetry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TelemetryHttpClient {
    /**
     * Terminal failures dequeue just like deliveries, so a batch the server rejects is not sent
     * again; only retryable failures keep it.
     */
    enum DeliveryResult {
        DELIVERED(true),
        RETRYABLE_FAILURE(false),
        TERMINAL_FAILURE(true);

        private final boolean shouldDequeue;

        DeliveryResult(boolean shouldDequeue) {
            this.shouldDequeue = shouldDequeue;
        }

        boolean shouldDequeue() {
            return shouldDequeue;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryConstants.MOD_ID);
    /**
     * Connect timeout is 5 s; each request also gets a 10 s overall timeout below.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    DeliveryResult send(String endpoint, String body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", TelemetryConstants.MOD_ID + "/" + TelemetryConstants.VERSION)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            DeliveryResult result = classifyStatus(response.statusCode());
            if (result == DeliveryResult.TERMINAL_FAILURE) {
                LOGGER.debug("Discarding CreativeMode telemetry batch rejected with HTTP {}", response.statusCode());
            }
            return result;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            return DeliveryResult.RETRYABLE_FAILURE;
        } catch (Exception exception) {
            LOGGER.debug("Could not send CreativeMode telemetry batch", exception);
            return DeliveryResult.RETRYABLE_FAILURE;
        }
    }

    /**
     * Examples: 204 is delivered; 408, 429 and 503 are retryable; 400 and 404 are terminal; codes
     * below 200 and all 3xx codes fall through to retryable. The default HttpClient does not
     * follow redirects, so 3xx codes do reach this method.
     */
    static DeliveryResult classifyStatus(int statusCode) {
        if (statusCode >= 200 && statusCode < 300) {
            return DeliveryResult.DELIVERED;
        }
        if (
                statusCode == 408
                        || statusCode == 429
                        || statusCode >= 500
        ) {
            return DeliveryResult.RETRYABLE_FAILURE;
        }
        if (statusCode >= 400) {
            return DeliveryResult.TERMINAL_FAILURE;
        }
        return DeliveryResult.RETRYABLE_FAILURE;
    }
}
