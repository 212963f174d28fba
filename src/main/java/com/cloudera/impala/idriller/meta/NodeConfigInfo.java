package com.cloudera.impala.idriller.meta;

/**
 * What a load server registers about itself; the load server registers the defaults.
 */
public class NodeConfigInfo {
}
