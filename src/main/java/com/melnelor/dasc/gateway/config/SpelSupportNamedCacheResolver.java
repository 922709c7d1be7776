/*
 * Resolves each cache name of a caching annotation into a Caffeine-backed Spring cache whose
 * entries may each get their own lifetime. Stores are built lazily, one per base name, in a shared
 * map. Parsed expressions are kept by their text. Each call gets fresh TtlCache wrappers that
 * carry the lifetime worked out from that call's arguments. Only their put uses it; everywhere
 * else the NoExpiry policy keeps entries indefinitely.
 */
package com.melnelor.dasc.gateway.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.interceptor.CacheOperationInvocationContext;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * <pre>
 * 支持在缓存名中以SpEL指定有效期的缓存解析器.
 * 缓存名格式：名称#表达式，例如 dts2ti#expire；表达式按方法参数求值，得到本次写入的有效期（秒），不大于0时不过期.
 * 同一名称（dts2ti#expire 与 dts2ti）共用一个缓存.
 * </pre>
 */
public class SpelSupportNamedCacheResolver implements CacheResolver {

    /**
     * computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first uses of one name still
     * create only one store.
     */
    private final Map<String, com.github.benmanes.caffeine.cache.Cache<Object, Object>> stores = new ConcurrentHashMap<>();
    /**
     * Keyed by the expression text after the #, so each distinct text is parsed only once.
     */
    private final Map<String, Expression> expressions = new ConcurrentHashMap<>();
    private final ExpressionParser parser = new SpelExpressionParser();
    private final DefaultParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

    @Override
    public Collection<? extends Cache> resolveCaches(CacheOperationInvocationContext<?> context) {
        List<Cache> caches = new ArrayList<>();
        for (String cacheName : context.getOperation().getCacheNames()) {
            // The split is limited to two parts, so only the first # separates: "dts2ti#expire"
            // gives name "dts2ti" and text "expire", while a name without # keeps ttl 0.
            String[] parts = cacheName.split("#", 2);
            long ttl = 0;
            if (parts.length > 1) {
                // A # is put back in front, so "expire" is parsed as the variable #expire, the
                // method parameter of that name; a name matching no parameter evaluates to null
                // and hence gives no expiry.
                Expression expression = expressions.computeIfAbsent(parts[1], text -> parser.parseExpression("#" + text));
                // The root object is null, so only variables over the arguments make sense, by
                // parameter name or by position as p0 and a0; an int argument of 600 gives a
                // 600-second lifetime.
                Number value = expression.getValue(new MethodBasedEvaluationContext(
                        null, context.getMethod(), context.getArgs(), parameterNameDiscoverer), Number.class);
                // A null result, or any value up to 0, makes put store the entry without expiry.
                ttl = value == null ? 0 : value.longValue();
            }
            // Building with expireAfter turns on Caffeine's variable expiry, which TtlCache relies
            // on to set a time per entry.
            caches.add(new TtlCache(parts[0], stores.computeIfAbsent(parts[0], name -> Caffeine.newBuilder()
                    .expireAfter(new NoExpiry()).build()), ttl));
        }
        return caches;
    }

    /**
     * 写入时按本次有效期设置过期时间的缓存.
     */
    private static class TtlCache extends CaffeineCache {

        /**
         * Lifetime in seconds for puts through this wrapper, fixed when resolveCaches created it.
         */
        private final long ttl;

        TtlCache(String name, com.github.benmanes.caffeine.cache.Cache<Object, Object> store, long ttl) {
            // With null values disallowed, putting a null value throws IllegalArgumentException
            // from toStoreValue.
            super(name, store, false);
            this.ttl = ttl;
        }

        /**
         * Only put is overridden: putIfAbsent and loads through get with a value loader take the
         * inherited path and leave the entry without expiry.
         */
        @Override
        public void put(Object key, Object value) {
            if (ttl > 0) {
                // expireVariably is present because every store is built with expireAfter; with
                // ttl 600 the entry expires 600 seconds after this write.
                getNativeCache().policy().expireVariably().get().put(key, toStoreValue(value), ttl, TimeUnit.SECONDS);
            } else {
                super.put(key, value);
            }
        }
    }

    /**
     * 默认不过期，过期时间只由带有效期的写入指定.
     */
    private static class NoExpiry implements Expiry<Object, Object> {

        @Override
        public long expireAfterCreate(Object key, Object value, long currentTime) {
            // Long.MAX_VALUE nanoseconds is treated by Caffeine as never expiring.
            return Long.MAX_VALUE;
        }

        @Override
        public long expireAfterUpdate(Object key, Object value, long currentTime, long currentDuration) {
            // An update without a lifetime therefore also drops any lifetime the key had before.
            return Long.MAX_VALUE;
        }

        @Override
        public long expireAfterRead(Object key, Object value, long currentTime, long currentDuration) {
            // Returning the remaining duration means a read never extends an entry's life.
            return currentDuration;
        }
    }
}
