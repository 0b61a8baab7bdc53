package com.velronia.sradef.cart;

import java.util.ArrayList;

/**
 * The items a session has put in its cart.
 */
public class ShoppingCart extends ArrayList {
}
