// Stand-in for the host server, written for this project.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * The real LuckPerms API interfaces, answered through proxies for just the calls the plug-in makes.
 * Each player has one group, "default" until the console's group command sets another; it is the
 * primary group and the only inheritance node.
 */
final class LuckPermsStandin {

    private LuckPermsStandin() {}

    static LuckPerms create(StandinServer server) {
        UserManager users = proxy(UserManager.class, (p, m, a) -> switch (m.getName()) {
            // Only online players are loaded.
            case "getUser" -> a[0] instanceof UUID id && server.getPlayer(id) != null ? user(server, id) : null;
            case "lookupUniqueId" -> CompletableFuture.completedFuture(server.luckPermsLookup((String) a[0]));
            case "loadUser" -> CompletableFuture.completedFuture(user(server, (UUID) a[0]));
            default -> unsupported(p, m.getName());
        });
        return proxy(LuckPerms.class, (p, m, a) -> switch (m.getName()) {
            case "getUserManager" -> users;
            default -> unsupported(p, m.getName());
        });
    }

    private static User user(StandinServer server, UUID id) {
        Profile profile = server.profile(id, null);
        return proxy(User.class, (p, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> profile.name;
            case "getPrimaryGroup" -> profile.group;
            // Only getNodes(NodeType.INHERITANCE) finds the group node here; getNodes() with no
            // argument gives an empty list, while the real LuckPerms User returns all of its
            // nodes, the group node included.
            case "getNodes" -> a != null && a.length == 1 && a[0] == NodeType.INHERITANCE
                    ? List.of(group(profile.group)) : List.of();
            default -> unsupported(p, m.getName());
        });
    }

    private static InheritanceNode group(String name) {
        return proxy(InheritanceNode.class, (p, m, a) -> switch (m.getName()) {
            case "getGroupName" -> name;
            case "getKey" -> "group." + name;
            case "getType" -> NodeType.INHERITANCE;
            case "getValue" -> true;
            default -> unsupported(p, m.getName());
        });
    }

    /**
     * Any call not listed in these switches throws here, whereas the real LuckPerms API answers
     * it.
     */
    private static Object unsupported(Object proxy, String method) {
        throw new UnsupportedOperationException("stand-in LuckPerms has no " + proxy.getClass().getInterfaces()[0].getSimpleName() + "." + method);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        InvocationHandler withObjectMethods = (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            case "toString" -> "stand-in " + type.getSimpleName();
            default -> handler.invoke(p, m, a);
        };
        return (T) Proxy.newProxyInstance(LuckPermsStandin.class.getClassLoader(), new Class<?>[]{type}, withObjectMethods);
    }
}
