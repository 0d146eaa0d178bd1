package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a session's model and token usage out of a provider's own transcript lines, for the
 * header's model/context meter. Pure parsing -- the caller supplies the lines of one
 * transcript (and, for the sum, a time window).
 *
 * <ul>
 *   <li><b>Claude Code</b> -- model from {@code assistant} lines' {@code message.model};
 *       usage from {@code message.usage}, where input counts uncached, cache-read and
 *       cache-write tokens.</li>
 *   <li><b>Codex</b> -- model from {@code turn_context} lines' {@code payload.model}; usage
 *       from {@code token_usage_record} lines' {@code payload.usage}, with reasoning tokens
 *       folded into output.</li>
 *   <li><b>Gemini CLI</b> -- model from {@code gemini} messages' {@code model}; usage from a
 *       line's {@code tokens} object, with {@code thoughts} folded into output.</li>
 *   <li><b>Copilot</b> -- no token usage; only the model, read from
 *       {@code session.model_change} lines' {@code data.newModel}.</li>
 * </ul>
 * Any missing key simply drops that metric, so a changed transcript shape degrades to
 * silence rather than a misleading meter.
 */
public final class TokenUsage {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TokenUsage() {
    }

    /**
     * Aggregated token usage. {@code cached} is the part of {@code input} that was read
     * from cache; {@link #billableInput()} is the rest.
     */
    public static final class Totals {
        public long input;
        public long cached;
        public long output;
        public boolean available; // false -> no usage records were summed

        /** Fresh (uncached) input, clamped at zero. */
        public long billableInput() {
            // Example: input 100 and cached 120 gives 0, not -20.
            return Math.max(0, input - cached);
        }

        void add(long in, long cachedIn, long out) {
            input += in;
            cached += cachedIn;
            output += out;
            // Set even when every count is 0, so "available" means records were summed, not that
            // usage was non-zero.
            available = true;
        }
    }

    /**
     * One usage-bearing transcript record. {@code atMs} is the record's own transcript
     * timestamp (0 when the line carries none).
     */
    public static final class Record {
        /**
         * Zero means the line carried no timestamp. sum always counts such records.
         */
        public final long atMs;
        public final long input;
        public final long cached;
        public final long output;

        Record(long atMs, long input, long cached, long output) {
            this.atMs = atMs;
            this.input = input;
            this.cached = cached;
            this.output = output;
        }
    }

    /**
     * One transcript pass's usage records AND the distinct model ids it reported -- both
     * reads share the parse.
     */
    public static final class Parsed {
        public final List<Record> records;
        public final Set<String> models;

        Parsed(List<Record> records, Set<String> models) {
            this.records = records;
            this.models = models;
        }
    }

    /**
     * True when this provider's transcript carries a model id jalriLor can lift. Wider
     * than {@link #supports}: Copilot reports no token usage, yet its transcript carries the
     * model.
     */
    public static boolean reportsModel(String providerId) {
        // Substring match, so any provider id containing "copilot" qualifies.
        return supports(providerId) || (providerId != null && providerId.contains("copilot"));
    }

    /** True when this provider writes token usage jalriLor can read. */
    public static boolean supports(String providerId) {
        String p = providerId == null ? "" : providerId;
        // Case-sensitive substring checks on the provider id.
        return p.contains("claude") || p.contains("codex") || p.contains("gemini");
    }

    /**
     * Sum of input/cached/output tokens over the records of a transcript whose timestamp falls
     * inside {@code [fromMs, toMs]}. A {@code toMs <= 0} end is open. Records with no
     * timestamp are always counted.
     *
     * @param transcript  the lines of a transcript
     */
    public static Totals scan(String providerId, Iterable<String> transcript, long fromMs, long toMs) {
        return sum(records(providerId, transcript), fromMs, toMs);
    }

    /** One usage record per usage-bearing line, for callers that window the records
     * themselves with {@link #sum}. */
    public static List<Record> records(String providerId, Iterable<String> transcript) {
        return parse(providerId, transcript).records;
    }

    /**
     * Parse one transcript pass into usage records AND distinct model ids. Model ids are
     * lifted from any line carrying one, whether or not the line also carries usage.
     *
     * @param transcript  the lines of a transcript
     */
    public static Parsed parse(String providerId, Iterable<String> transcript) {
        List<Record> out = new ArrayList<>();
        Set<String> models = new LinkedHashSet<>();
        // Providers with neither usage nor model get an empty result without reading any lines.
        if (transcript == null || !reportsModel(providerId)) {
            return new Parsed(out, models);
        }
        boolean usage = supports(providerId);
        String p = providerId == null ? "" : providerId;
        for (String line : transcript) {
            if (line == null || line.isBlank()) {
                continue;
            }
            JsonNode n;
            try {
                n = MAPPER.readTree(line);
            } catch (Exception e) {
                continue; // a partial / foreign line contributes nothing
            }
            if (n == null || !n.isObject()) {
                continue;
            }
            String model = modelOf(p, n);
            if (model != null && !model.isBlank() && !model.startsWith("<")) {
                models.add(model); // "<…>" pseudo-models are never a display name
            }
            // Copilot reaches here with a model but no usage.
            if (!usage) {
                continue;
            }
            // A missing or unparsable timestamp becomes 0, an untimed record.
            long at = epochMs(n.path("timestamp").asText(null));
            // An id containing "claude" is checked first. Anything else that passed supports() and
            // is not codex is parsed as gemini.
            Record r = p.contains("claude") ? claude(at, n)
                    : p.contains("codex") ? codex(at, n)
                    : gemini(at, n);
            if (r != null) {
                out.add(r);
            }
        }
        return new Parsed(out, models);
    }

    /** The model id this line reports, or null -- one rule per known provider. */
    private static String modelOf(String p, JsonNode n) {
        if (p.contains("claude")) {
            // Every assistant line; pseudo-models like "<synthetic>" are filtered by the caller.
            return "assistant".equals(n.path("type").asText("")) ? n.path("message").path("model").asText(null) : null;
        }
        if (p.contains("codex")) {
            return "turn_context".equals(n.path("type").asText(""))
                    ? n.path("payload").path("model").asText(null) : null;
        }
        if (p.contains("gemini")) {
            return "gemini".equals(n.path("type").asText("")) ? n.path("model").asText(null) : null;
        }
        // Copilot reports no usage, but records model switches.
        if (p.contains("copilot")) {
            return "session.model_change".equals(n.path("type").asText(""))
                    ? n.path("data").path("newModel").asText(null) : null;
        }
        return null;
    }

    /** Sum pre-computed {@link #records} into a window -- see {@link #scan} for the rules. */
    public static Totals sum(List<Record> records, long fromMs, long toMs) {
        Totals totals = new Totals();
        if (records == null) {
            return totals;
        }
        for (Record r : records) {
            // Bounds are inclusive and toMs <= 0 leaves the end open. Example: with fromMs 1000
            // and toMs 0, a record at 500 is skipped, while records at 0 and 2000 are counted.
            if (r.atMs > 0 && (r.atMs < fromMs || (toMs > 0 && r.atMs > toMs))) {
                continue;
            }
            totals.add(r.input, r.cached, r.output);
        }
        return totals;
    }

    /** Claude: one record per line carrying a {@code message.usage} object. */
    private static Record claude(long at, JsonNode n) {
        JsonNode u = n.path("message").path("usage");
        if (u.isMissingNode() || !u.isObject()) {
            return null; // not a usage line
        }
        // "Input" to the model is uncached + cache-read + cache-write; count all so the meter
        // reflects the actual load on the window, not just the fresh slice.
        long cached = u.path("cache_read_input_tokens").asLong(0);
        // Example: input_tokens 10, cache_read 900 and cache_creation 90 give input 1000 and
        // cached 900, so billableInput is 100.
        long input = u.path("input_tokens").asLong(0)
                + cached + u.path("cache_creation_input_tokens").asLong(0);
        long output = u.path("output_tokens").asLong(0);
        return new Record(at, input, cached, output);
    }

    /** Codex: one record per {@code token_usage_record} line. */
    private static Record codex(long at, JsonNode n) {
        // Unlike Claude, Codex usage requires this line type.
        if (!"token_usage_record".equals(n.path("type").asText(""))) {
            return null;
        }
        JsonNode u = n.path("payload").path("usage");
        if (u.isMissingNode() || !u.isObject()) {
            return null;
        }
        // Reasoning output is reported separately from output_tokens and is folded into output.
        long input = u.path("input_tokens").asLong(0);
        // Example: output_tokens 50 and reasoning_output_tokens 30 give output 80.
        long cached = u.path("cached_input_tokens").asLong(0);
        long output = u.path("output_tokens").asLong(0) + u.path("reasoning_output_tokens").asLong(0);
        return new Record(at, input, cached, output);
    }

    /** Gemini: one record per line carrying a {@code tokens} object. */
    private static Record gemini(long at, JsonNode n) {
        // Any line with a tokens object counts, whatever its type.
        JsonNode u = n.path("tokens");
        if (u.isMissingNode() || !u.isObject()) {
            return null;
        }
        // `thoughts` are counted as output, like Codex reasoning.
        return new Record(at, u.path("input").asLong(0), u.path("cached").asLong(0),
                u.path("output").asLong(0) + u.path("thoughts").asLong(0));
    }

    /** Millis of an ISO-8601 timestamp, or 0 when there is none or it is unparsable. */
    static long epochMs(String iso) {
        if (iso == null || iso.isBlank()) {
            return 0;
        }
        try {
            // A timestamp without an offset fails to parse and is treated as untimed (0).
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Compact human count for the header label: 1234 -> "1.2k", 206000 -> "206k". */
    public static String compact(long n) {
        // Negative values are returned as plain digits.
        if (n < 1_000) {
            return Long.toString(n);
        }
        if (n < 1_000_000) {
            // Truncates at 10k and above, so 206_900 gives "206k".
            long k = n / 1_000;
            return k < 10 ? String.format("%.1fk", n / 1_000.0) : (k + "k");
        }
        // Example: 1_500_000 gives "1.5M". String.format uses the default locale, so the decimal
        // mark may differ.
        return String.format("%.1fM", n / 1_000_000.0);
    }
}
