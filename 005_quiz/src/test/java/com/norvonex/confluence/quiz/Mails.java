package com.norvonex.confluence.quiz;

import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the learners' mails and pages carry: the mails of the outbox, the qsd of their links, the values of their forms. */
final class Mails {
    private Mails() {
    }

    /** The newest mail to the address, after the first ones of the outbox, whose text has the given text; waited for (mails go out in the background). */
    static String mail(TestHost host, int after, String address, String text) throws Exception {
        // Polls up to 100 times, 50 ms apart, so roughly 5 seconds, before failing.
        for (int i = 0; i < 100; i++) {
            List<String> mails = host.mails();
            // Skips the first after mails of the outbox. With after = 3, indexes 0 to 2 are never
            // matched.
            for (int j = mails.size() - 1; j >= after; j--) {
                if (mails.get(j).split("\n")[0].contains(address) && mails.get(j).contains(text)) {
                    return mails.get(j);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no mail to " + address + " with " + text);
    }

    /** The qsd of the first link in the text, as the link carries it (URL-encoded). */
    static String qsd(String text) {
        // Stops at a quote, & or whitespace, so it works on HTML and plain text alike. The value
        // stays URL-encoded.
        Matcher m = Pattern.compile("qsd=([^\"&\\s]+)").matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    static MailParams params(String qsd) throws Exception {
        // The link carries the qsd URL-encoded, so it is decoded before decryption.
        return QuizEncrypter.decrypt(URLDecoder.decode(qsd, StandardCharsets.UTF_8));
    }

    /** The value of a form field of the page. */
    static String value(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), name + " in " + html);
        return m.group(1);
    }
}
