// Stand-in for promptlibrary's PromptButtonListener: the library is not served by any reachable registry.
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
