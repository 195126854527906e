/*
 * Maps a reflected Method to a MessengerMethod; MessengerBuilder defaults to DefaultMethodFactory.
 */
package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

import lannotec.MessengerMethod;

import java.lang.reflect.Method;

@Keep
public interface MessengerMethodFactory {
    MessengerMethod build(Method method);
}
