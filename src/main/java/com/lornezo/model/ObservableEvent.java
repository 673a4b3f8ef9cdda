/*
 * Observable whose fire methods mark it changed first, since notifyObservers does nothing
 * otherwise.
 */
package com.lornezo.model;

import java.util.Observable;

public class ObservableEvent extends Observable {

    public void fire(Object object){
        setChanged();
        notifyObservers(object);
    }
    public void fire(){
        setChanged();
        notifyObservers();
    }
}
