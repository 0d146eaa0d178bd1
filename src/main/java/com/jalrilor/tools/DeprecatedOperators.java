package com.jalrilor.tools;

import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.tools.OperatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps <em>deprecated</em> operator keys to the <em>current</em> replacement's key, so a stale key can
 * be healed instead of failing.
 *
 * <p>The replacements are <b>not hardcoded</b>. They are harvested at runtime from the running Studio's
 * own operator catalog: Studio's registered replacement first, then same-named non-deprecated operators
 * or keys ending in the deprecated key.
 *
 * <p>If the catalog can't be read (or a given key isn't listed), callers simply get {@code null}.
 * Read-only: it never touches the process.
 */
public final class DeprecatedOperators {

    private static final Logger LOG = Logger.getLogger(DeprecatedOperators.class.getName());

    private DeprecatedOperators() { }

    /**
     * Volatile so the unlocked read in map() sees a fully built map, never a partly filled one.
     */
    private static volatile Map<String, String> cache;   // deprecated key -> current key; built once, reused

    /** The current replacement key for a deprecated key, or {@code null} if unknown to Studio's catalog. */
    public static String replacementFor(String key) {
        if (key == null) {
            return null;
        }
        // map() can return an empty, uncached map when the catalog could not be read, so the
        // direct lookup below still runs.
        String r = map().get(key);
        // If the pre-built map didn't have it, ask the runtime source directly.
        if (r == null || r.isBlank()) {
            try {
                // Any Throwable from the catalog lookup, errors included, is turned into "unknown"
                // rather than propagated.
                r = OperatorService.getReplacementForDeprecatedClass(key);
            } catch (Throwable ignore) {
                r = null;
            }
        }
        return (r == null || r.isBlank()) ? null : r;
    }

    /** The full deprecated -> replacement map (built once from the catalog). */
    public static Map<String, String> map() {
        // One volatile read serves both the null check and the return.
        Map<String, String> local = cache;
        if (local != null) {
            return local;
        }
        synchronized (DeprecatedOperators.class) {
            // Re-check under the lock: another thread may have finished the build while this one
            // waited.
            if (cache != null) {
                return cache;
            }
            Map<String, String> out = new HashMap<>();
            try {
                List<OperatorDescription> all = new ArrayList<>();
                for (String k : OperatorService.getOperatorKeys()) {
                    OperatorDescription d = OperatorService.getOperatorDescription(k);
                    if (d != null) {
                        all.add(d);
                    }
                }

                // Live (non-deprecated) operators, indexed by name.
                Map<String, List<OperatorDescription>> byName = new HashMap<>();
                for (OperatorDescription d : all) {
                    if (!d.isDeprecated() && d.getName() != null) {
                        byName.computeIfAbsent(d.getName(), n -> new ArrayList<>()).add(d);
                    }
                }

                for (OperatorDescription d : all) {
                    if (!d.isDeprecated() || d.getKey() == null) {
                        continue;
                    }
                    String key = d.getKey();
                    // 1) Studio's own registered replacement.
                    String registered = OperatorService.getReplacementForDeprecatedClass(key);
                    if (registered != null && !registered.isBlank()) {
                        out.put(key, registered);
                        continue;
                    }
                    // 2) Unique live operator with the same name.
                    List<OperatorDescription> sameName = byName.get(d.getName());
                    // Only an unambiguous name match is used here. Several same-named operators go
                    // through the suffix rule first and reach step 4 only after it.
                    if (sameName != null && sameName.size() == 1) {
                        out.put(key, sameName.get(0).getKey());
                        continue;
                    }
                    // 3) A live key ending in ":" + the deprecated key.
                    String suffix = ":" + key;
                    String bySuffix = null;
                    for (OperatorDescription li : all) {
                        if (!li.isDeprecated() && li.getKey() != null && li.getKey().endsWith(suffix)) {
                            bySuffix = li.getKey();
                            break;
                        }
                    }
                    if (bySuffix != null) {
                        out.put(key, bySuffix);
                        continue;
                    }
                    // 4) Several same-named live operators: the first concurrency/blending/modeling copy,
                    //    else the first one.
                    if (sameName != null && sameName.size() > 1) {
                        OperatorDescription fallback = null;
                        for (OperatorDescription cand : sameName) {
                            String ck = cand.getKey();
                            // One pass checks all three prefixes, so the first candidate carrying
                            // any of them wins, not the prefixes in the order listed.
                            if (ck != null && (ck.startsWith("concurrency:") || ck.startsWith("blending:")
                                    || ck.startsWith("modeling:"))) {
                                fallback = cand;
                                break;
                            }
                        }
                        out.put(key, (fallback != null ? fallback : sameName.get(0)).getKey());
                    }
                }
                LOG.info("DeprecatedOperators: " + out.size() + " deprecated->canonical replacements from the live catalog");
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "DeprecatedOperators: failed to build map: " + t.getMessage(), t);
                // Do NOT cache an empty map, so a later call can retry once the catalog is ready.
            }
            // A successful build with no deprecated operators is empty too, so it is not cached
            // and every call rebuilds.
            if (!out.isEmpty()) {
                cache = out;   // cache only a non-empty build
            }
            // The cached map is returned itself, not a copy.
            return out;
        }
    }
}
