/*
 * Carries the credentials a sensor uses against its target, parsed from payload text or built with
 * an explicit Type. The raw identity is exposed only through getUsername and getDomain, which
 * split it with Credentials. Instances are immutable, so the NONE instance is shared and copy
 * derives a new one for another scheme. Equality covers all four fields, the secret included.
 */
package net.ixrelia.saymon.agent.task;

import java.util.Locale;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jetbrains.annotations.Nullable;

/**
 * Credentials for a sensor's target. The identity may carry a Windows domain, as "DOMAIN\\user"
 * or "user@domain": NTLM takes the bare user name from it, the other types use it whole (for
 * BEARER it is the token). toString never shows the secret, nor a bearer token.
 */
@Getter
@EqualsAndHashCode
public final class Authentication {

    public enum Type { NONE, AUTO, BASIC, BEARER, DIGEST, NTLM, SSH_KEYS }

    /**
     * Shared by every caller of empty(). The fields are final, so no caller can change it.
     */
    private static final Authentication EMPTY = new Authentication(Type.NONE, null, null, null);

    private final Type type;
    /**
     * No plain getter, so callers get the identity only through getUsername (stripped of its
     * domain for NTLM) or getDomain.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final String identity;
    private final String secret;
    private final String workstation;

    /**
     * Built from payload text: the type is a Type name in any case; a null or blank one, or
     * "none", is NONE and "password" is BASIC. An unknown type throws IllegalArgumentException.
     */
    public Authentication(@Nullable String type, @Nullable String identity, @Nullable String secret, @Nullable String workstation) {
        this(parseType(type), identity, secret, workstation);
    }

    /**
     * The parameter is stored as the raw identity, domain part included. A null type is rejected,
     * so NONE has to be given explicitly.
     */
    public Authentication(Type type, @Nullable String username, @Nullable String secret, @Nullable String workstation) {
        this.type = Objects.requireNonNull(type, "type");
        this.identity = username;
        this.secret = secret;
        this.workstation = workstation;
    }

    public static Authentication empty() {
        return EMPTY;
    }

    /**
     * The same credentials under another type, e.g. to offer them to each scheme in turn.
     */
    public static Authentication copy(Authentication auth, Type type) {
        // Copies the raw identity, not getUsername's result, so an NTLM domain is kept when
        // switching types.
        return new Authentication(type, auth.identity, auth.secret, auth.workstation);
    }

    private static Type parseType(@Nullable String type) {
        if (type == null || type.isBlank()) {
            return Type.NONE;
        }
        // Locale.ROOT keeps uppercasing independent of the default locale, and strip removes
        // surrounding whitespace, so " ntlm " gives NTLM.
        final String name = type.strip().toUpperCase(Locale.ROOT);
        if (name.equals("PASSWORD")) {
            return Type.BASIC;
        }
        try {
            return Type.valueOf(name);
        } catch (IllegalArgumentException e) {
            // Replaces valueOf's message with one quoting the text as given. For example,
            // "kerberos" gives "Unknown Authentication type=kerberos".
            throw new IllegalArgumentException("Unknown " + Authentication.class.getSimpleName() + " type=" + type);
        }
    }

    public boolean requireAuthorization() {
        return type != Type.NONE;
    }

    @Nullable
    public String getUsername() {
        // "CORP\\alice" gives "alice" under NTLM, but the whole "CORP\\alice" under BASIC.
        return type == Type.NTLM && identity != null ? Credentials.of(identity).username() : identity;
    }

    @Nullable
    public String getDomain() {
        return identity != null ? Credentials.of(identity).domain() : null;
    }

    @Override
    public String toString() {
        return "Authentication{type=" + type
                + ", username=" + (type == Type.BEARER ? "****" : identity)
                + ", secret=" + (secret == null ? null : "****")
                + ", workstation=" + workstation + '}';
    }

    /**
     * A login split into user name and domain: "DOMAIN\\user" and "user@domain" both give
     * (user, domain); a login with neither gives (login, null).
     */
    public record Credentials(String username, @Nullable String domain) {

        public static Credentials of(String login) {
            // The backslash is checked first, so "CORP\\a@b" gives user "a@b" with domain "CORP".
            final int backslash = login.indexOf('\\');
            if (backslash >= 0) {
                return new Credentials(login.substring(backslash + 1), login.substring(0, backslash));
            }
            // The last "@" splits the login, so "a@b@c" gives user "a@b" with domain "c".
            final int at = login.lastIndexOf('@');
            if (at >= 0) {
                return new Credentials(login.substring(0, at), login.substring(at + 1));
            }
            return new Credentials(login, null);
        }

        @Override
        public String toString() {
            return domain == null ? username : username + '@' + domain;
        }
    }
}
