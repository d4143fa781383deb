package com.obtania.forummaoyt.ui.widget;

/**
 * Holds the click callback that the advertising and coins dialogs (GuangGaoDialog) report their
 * action button through.
 */
public class CoinsDialog {

    public interface Myclick {
        void onclick();
    }
}
