// Stand-in for the Flutter embedding, which no registry serves: only the members this app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
