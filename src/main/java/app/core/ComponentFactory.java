/*
 * Builds components that provide Sessions.SessionInfo with scope 1. One wraps a SessionInfo made
 * at once from the token and id; the other leaves creation to a dispatcher and declares an android
 * Context dependency.
 */
package app.core;

public abstract class ComponentFactory {
    public static Components.Component sessionComponent(java.lang.String token, java.lang.String id) {
        Sessions.SessionInfo sessionInfo = new Sessions.SessionInfo(token, id);
        Components.ComponentBuilder builder = Components.Component.builder(Sessions.SessionInfo.class);
        builder.scope = 1;
        // The dispatcher holds the SessionInfo built above rather than building one itself.
        builder.factory = new app.callbacks.CallbackDispatcher(13, sessionInfo);
        return builder.build();
    }

    public static Components.Component contextSessionComponent(final java.lang.String token, findOperator.TransactionItem tokenFactory) {
        Components.ComponentBuilder builder = Components.Component.builder(Sessions.SessionInfo.class);
        builder.scope = 1;
        // Marked required, so the component declares that it cannot be built without a Context.
        builder.addDependency(Components.Dependency.required(android.content.Context.class));
        builder.factory = new app.analysis.TaskDispatcher(14, token, tokenFactory);
        return builder.build();
    }
}
