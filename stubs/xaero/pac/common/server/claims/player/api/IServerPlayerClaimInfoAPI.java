// Remplaçant d'Open Parties and Claims : les claims d'un joueur.
package xaero.pac.common.server.claims.player.api;

public interface IServerPlayerClaimInfoAPI {
    int getClaimCount();
}
