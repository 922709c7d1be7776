/*
 * Builds GlobalConfig by hand with app and sign-on URL lists, then calls afterPropertiesSet, which
 * validates the lists. The tests check that a request's host picks an index into both lists, and
 * that a gateway URL is rewritten onto the app URL at that index.
 */
package com.melnelor.dasc.gateway.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class GlobalConfigTest {

    /**
     * Sets both lists before afterPropertiesSet, because the validation and index setup happen
     * there.
     */
    static GlobalConfig config(List<String> appUrls, List<String> ssoUrls) throws Exception {
        GlobalConfig config = new GlobalConfig();
        config.setAppUrls(appUrls);
        config.setSsoUrls(ssoUrls);
        config.afterPropertiesSet();
        return config;
    }

    @Test
    void choosesUrlsByHostAndMapsToRealAppUrl() throws Exception {
        GlobalConfig config = config(List.of("http://inner.example:8080", "https://outer.example:14443"),
                List.of("http://sso-inner.example", "https://sso-outer.example"));
        // Only the host decides the index: the outer host on port 9999 still gives 1, and an
        // unlisted host falls back to 0.
        assertThat(config.getRealUrlIndex(URI.create("http://outer.example:9999/demo"))).isEqualTo(1);
        assertThat(config.getRealUrlIndex(URI.create("http://unknown.example/demo"))).isZero();
        assertThat(config.getRealSsoUrl(URI.create("http://outer.example/demo"))).isEqualTo("https://sso-outer.example");
        // Scheme, host and port come from the app URL at the index; the path and query are kept,
        // e.g. "/demo/a?x=1" lands on the https outer address at port 14443.
        assertThat(config.getRealAppUrl(1, URI.create("http://gateway.local:8080/demo/a?x=1")))
                .isEqualTo("https://outer.example:14443/demo/a?x=1");
        // The String overload keeps percent-escapes and the fragment exactly as given, without
        // decoding them.
        assertThat(config.getRealAppUrl(0, "http://gateway.local/demo/a%2Fb?x=1%262&y=a%2Bb%3Dc#f"))
                .isEqualTo("http://inner.example:8080/demo/a%2Fb?x=1%262&y=a%2Bb%3Dc#f");
    }

    @Test
    void startRefusesEmptyOrMismatchedUrls() {
        // Checks run in this order: an empty app list, an empty sign-on list, lists of different
        // sizes, then a malformed URL such as one with a space.
        assertThatThrownBy(() -> config(List.of(), List.of("http://sso.example")))
                .isInstanceOf(BusinessException.class).hasMessage("当前应用地址dasc.app.urls为空，至少需要一个地址");
        assertThatThrownBy(() -> config(List.of("http://a.example"), List.of()))
                .hasMessage("认证中心地址dasc.sso.urls为空，至少需要一个地址");
        assertThatThrownBy(() -> config(List.of("http://a.example", "http://b.example"), List.of("http://sso.example")))
                .hasMessage("当前应用地址dasc.app.urls与认证中心地址dasc.sso.urls配置的地址数量不一致");
        assertThatThrownBy(() -> config(List.of("http://a b"), List.of("http://sso.example")))
                .hasMessage("dasc.app.urls配置中存在非法的url : http://a b");
    }
}
