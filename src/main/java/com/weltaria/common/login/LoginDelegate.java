package com.weltaria.common.login;

/**
 * What a third-party login reports to.
 */
public interface LoginDelegate {
}
