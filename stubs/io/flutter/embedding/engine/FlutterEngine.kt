// Stand-in for the Flutter embedding, which no registry serves: only the members this app calls.
// The engine runs no Dart code; its executor holds the messenger that carries the channels' calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
