// Stand-in for the PLM platform: a knowledge value factory; the project only names the type.
package com.lanvebex.knowledge_itfs;

public interface IKweValueFactory {
}
