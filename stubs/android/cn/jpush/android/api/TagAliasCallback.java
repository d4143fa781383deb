// Stand-in for JPush (not served by any registry): hears the result of setting an alias; 0 means success.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int responseCode, String alias, Set<String> tags);
}
