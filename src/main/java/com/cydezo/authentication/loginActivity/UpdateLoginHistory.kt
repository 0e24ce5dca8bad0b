/*
 * Empty class. LoginActivity subscribes to it and reloads its list whenever an instance is posted.
 */
package com.cydezo.authentication.loginActivity

class UpdateLoginHistory
