// Stand-in for sing-box's libbox binding: the tun inbound of a config, as openTun receives it.
package libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This stub never fills these fields, so its getters give 0, false or empty iterators, while the
 * engine's TunOptions carries the tun inbound's values.
 */
public class TunOptions {
    final List<RoutePrefix> inet4 = new ArrayList<>();
    final List<RoutePrefix> inet6 = new ArrayList<>();
    final List<String> include = new ArrayList<>();
    final List<String> exclude = new ArrayList<>();
    int mtu;
    boolean autoRoute;

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6);
    }

    public StringIterator getIncludePackage() {
        return new Strings(include);
    }

    public StringIterator getExcludePackage() {
        return new Strings(exclude);
    }

    private static final class Strings implements StringIterator {
        private final List<String> items;
        private final Iterator<String> position;

        Strings(List<String> items) {
            this.items = items;
            this.position = items.iterator();
        }

        @Override
        public boolean hasNext() {
            return position.hasNext();
        }

        @Override
        public int len() {
            return items.size();
        }

        @Override
        public String next() {
            return position.next();
        }
    }
}
