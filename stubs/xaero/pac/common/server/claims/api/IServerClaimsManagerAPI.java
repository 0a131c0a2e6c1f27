// Remplaçant d'Open Parties and Claims : le gestionnaire des claims.
package xaero.pac.common.server.claims.api;

import java.util.UUID;

import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public interface IServerClaimsManagerAPI {
    IServerPlayerClaimInfoAPI getPlayerInfo(UUID playerId);
}
