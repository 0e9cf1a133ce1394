// Stand-in for AuthMe's fr.xephi.authme.api.v3.AuthMeApi: asks the AuthMe stand-in whether a player has logged in.
package fr.xephi.authme.api.v3;

import org.bukkit.entity.Player;

import controfigura.authme.AuthMe;

public final class AuthMeApi {
    private static final AuthMeApi ISTANZA = new AuthMeApi();

    private AuthMeApi() {}

    public static AuthMeApi getInstance() { return ISTANZA; }

    public boolean isAuthenticated(Player p) { return AuthMe.dentro(p); }
}
