package com.norvonex.confluence.handy.macros;

import com.norvonex.confluence.handy.macros.macro.ButtonMacro;

import org.junit.jupiter.api.Test;

import standin.TestHost;

class SmokeTest {
    @Test
    void starts() throws Exception {
        try (TestHost host = TestHost.start(ButtonMacro.class)) {
            host.space("alice", "DS");
            long id = host.page("alice", "DS", "P", "<p><ac:structured-macro ac:name=\"handy-button\"><ac:parameter ac:name=\"name\">Go</ac:parameter><ac:parameter ac:name=\"color\">Red</ac:parameter><ac:parameter ac:name=\"link\">http://example.com</ac:parameter></ac:structured-macro></p>");
            System.out.println(host.get("alice", "/pages/viewpage.action?pageId=" + id).body());
        }
    }
}
